/*
 * Argument for file paths, read either as one File or as a list split on commas, with an optional
 * existence check that only the list reader applies.
 */
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileArgument extends Argument {

	private boolean mustExist = false;

	public FileArgument(String names[], String description, Class<?> type) {
		super(names, description, type);
	}

	public FileArgument setMustExist() {
		this.mustExist = true;
		return this;
	}

	/**
	 * The first value given, or null when there is none.
	 */
	public File getFileValue(ArgumentContext ctx) {
		String val = getValueAsString(ctx);
		return (val == null) ? null : new File(val);
	}

	/**
	 * Every value given, each split on commas.
	 */
	public List<File> getFileValues(ArgumentContext ctx) throws ArgumentException {
		List<File> files = new ArrayList<File>();
		Object val = getValue(ctx);
		if (val == null) {
			return files;
		}
		Object[] vals = new Object[] { val };
		// An array stored for this argument is read element by element; "a,b" then "c" gives three
		// files, each checked before it is added.
		if (ctx.wasProvided(this) && ctx.getArgCtx(this).value instanceof Object[]) {
			vals = (Object[]) ctx.getArgCtx(this).value;
		}
		for (Object v : vals) {
			for (String path : ("" + v).split(",")) {
				File f = new File(path);
				if (mustExist && !f.exists()) {
					throw new ArgumentException("File given to " + getPrimaryName() + " does not exist: " + f);
				}
				files.add(f);
			}
		}
		return files;
	}

}
