/*
 * Ant task that selects resource files with Ant filesets rooted at the working directory and feeds
 * them into a new ResourcesPlugin. The default include and exclude patterns are static, so every
 * task in the JVM shares whatever addDefaultIncludes and addDefaultExcludes have added.
 * createPlugin adds a default fileset when none was nested; otherwise it overwrites each nested
 * fileset's patterns with the defaults before scanning.
 */
package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.pkg.jar.PackagerPlugin;
import ca.pelvirex.pkg.jar.PackagerTaskPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

@Required
public class ResourcesPluginTask extends PackagerTaskPlugin {

	private static final List<String> DEFAULT_INCLUDES = new ArrayList<String>();
	private static final List<String> DEFAULT_EXCLUDES = new ArrayList<String>();

	static {
		DEFAULT_INCLUDES.add("docs/**");
		DEFAULT_INCLUDES.add("var/**");
	}

	/**
	 * Each call is printed together with the calling class, which shows which code supplied the
	 * extra defaults.
	 */
	public static void addDefaultIncludes(final String[] includes) {
		System.out.println(ResourcesPluginTask.class.getSimpleName() + ": " + StackUtil.getCallingClass() + " provided includes: " + TextUtil.arrayToString(includes, ","));
		for(final String curr: includes) {
			if(!DEFAULT_INCLUDES.contains(curr)) {
				DEFAULT_INCLUDES.add(curr);
			}
		}
	}

	public static void addDefaultExcludes(final String[] excludes) {
		System.out.println(ResourcesPluginTask.class.getSimpleName() + ": " + StackUtil.getCallingClass() + " provided excludes: " + TextUtil.arrayToString(excludes, ","));
		for(final String curr: excludes) {
			if(!DEFAULT_EXCLUDES.contains(curr)) {
				DEFAULT_EXCLUDES.add(curr);
			}
		}
	}

	private final static Logger log = Logger.getLogger(ResourcesPluginTask.class);

	private final List<FileSet> fileSets = new ArrayList<FileSet>();
	private FileSet defaultFileSet;

	public ResourcesPluginTask(){
	}

	public void addFileset(final FileSet fileSet){
		this.fileSets.add(fileSet);
	}

	private void addDefaultFileset() {
		defaultFileSet = new FileSet();
		this.defaultFileSet.setProject(getProject());
		this.defaultFileSet.setDir(new File("."));
		if(!DEFAULT_EXCLUDES.isEmpty()) {
			String msg = "";
			for(String curr: DEFAULT_EXCLUDES) {
				if(msg.length() > 0) {
					msg += ",";
				}
				msg += curr;
			}
			this.defaultFileSet.setExcludes(msg);
			System.out.println(ResourcesPluginTask.class.getSimpleName() + ": Using default excludes: " + msg);
		}
		if(!DEFAULT_INCLUDES.isEmpty()) {
			String msg = "";
			for(String curr: DEFAULT_INCLUDES) {
				if(msg.length() > 0) {
					msg += ",";
				}
				msg += curr;
			}
			this.defaultFileSet.setIncludes(msg);
			System.out.println(ResourcesPluginTask.class.getSimpleName() + ": Using default includes: " + msg);
		}
		this.addFileset(this.defaultFileSet);
	}

	@Override
	public PackagerPlugin createPlugin() throws IOException{

		final ResourcesPlugin plug = new ResourcesPlugin();
		final File pwd = new File(".").getCanonicalFile();
		if(this.fileSets.isEmpty()) {
			this.addDefaultFileset();
		}
		for(final FileSet fs: this.fileSets){
			// A null defaultFileSet means the filesets came from addFileset, and their own
			// includes and excludes are replaced by the joined defaults.
			if(this.defaultFileSet == null) {
				String incStr = "";
				for(String defInc: DEFAULT_INCLUDES) {
					if(incStr.length() > 0) {
						incStr += ",";
					}
					incStr += defInc;
				}
				fs.setIncludes(incStr);
				String excStr = "";
				for(String defExc: DEFAULT_EXCLUDES) {
					if(excStr.length() > 0) {
						excStr += ",";
					}
					excStr += defExc;
				}
				fs.setExcludes(excStr);
			}
			fs.setProject(getProject());
			// Every fileset, including one that was given another dir, is rescanned from the
			// canonical working directory.
			fs.setDir(pwd);
			final DirectoryScanner scanner = fs.getDirectoryScanner();
			scanner.setBasedir(pwd);
			for(final String curr: scanner.getIncludedFiles()){
				// Canonical paths keep these names under the canonical working directory, which
				// onBuildPackage requires before it lists a file.
				final File currF = new File(scanner.getBasedir(),curr).getCanonicalFile();
				if(!currF.getAbsolutePath().contains("docs") && !currF.getAbsolutePath().contains("var")) {
					log.debug("break");
				}
				plug.addFile(currF);
			}
		}
		return plug;
	}
}
