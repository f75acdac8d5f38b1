/*
 * Collects Argument objects in a list, mostly through the specArg helpers, hands a command line to
 * StringArrayParser to build an ArgumentContext, and turns that context back into typed values.
 * The list order is shared by everything: it fixes the index of each value from getArgumentValues,
 * the order of the usage text, and which argument the parser picks when two share a name.
 */
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of arguments, in the order they were added.
 */
public class ArgumentSpecification {

	private String name;

	private String description;

	/**
	 * getArguments returns this list itself, so a caller adding to it changes the specification.
	 */
	private final List<Argument> arguments = new ArrayList<Argument>();

	protected ArgumentSpecification() {
	}

	public ArgumentSpecification(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void addArg(Argument arg) {
		arguments.add(arg);
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public Argument specArg(String name, String description) {
		// Always a plain String Argument, never a FileArgument, unlike the overloads that pass
		// through createArgByType.
		Argument arg = new Argument(new String[] { name }, description, String.class);
		addArg(arg);
		return arg;
	}

	public Argument specArg(String name, String description, Class<?> type) {
		return specArg(new String[] { name }, description, type);
	}

	public Argument specArg(String[] names, String description, Class<?> type) {
		Argument arg = createArgByType(names, description, type, null);
		addArg(arg);
		return arg;
	}

	protected Argument createArgByType(String[] names, String description, Class<?> type, String genericType) {
		// Only File gets a subclass; any other type, null included, gets a plain Argument.
		if (File.class.equals(type)) {
			return new FileArgument(names, description, type);
		}
		return new Argument(names, description, type);
	}

	public void addHelpArg() {
		// Unary, so no value follows it; when the parser meets either name it prints this usage
		// and exits the JVM.
		addArg(new Argument(new String[] { "--help", "-h" }, "Shows this help", String.class).setIsUnary());
	}

	public ArgumentContext createArgumentContext(String[] args) {
		return new StringArrayParser().parse(this, args);
	}

	/**
	 * One value per argument, converted to the argument's type. A primitive without a value gets
	 * 0 or false.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object[] getArgumentValues(ArgumentContext ctx) {
		Object[] vals = new Object[arguments.size()];
		for (int i = 0; i < vals.length; i++) {
			Argument arg = arguments.get(i);
			Object val = arg.getValue(ctx);
			Class<?> type = arg.getType();
			// Only int, long, double and boolean get a default; other types, float included, stay
			// null.
			if (val == null) {
				if (type == int.class) {
					val = 0;
				} else if (type == long.class) {
					val = 0L;
				} else if (type == double.class) {
					val = 0d;
				} else if (type == boolean.class) {
					val = false;
				}
			} else if (type != null && !type.isInstance(val)) {
				String str = "" + val;
				if (type == String.class) {
					val = str;
				} else if (type == int.class || type == Integer.class) {
					val = Integer.valueOf(str);
				} else if (type == long.class || type == Long.class) {
					val = Long.valueOf(str);
				} else if (type == double.class || type == Double.class) {
					val = Double.valueOf(str);
				} else if (type == boolean.class || type == Boolean.class) {
					val = Boolean.valueOf(str);
				} else if (type.isEnum()) {
					val = Enum.valueOf((Class<Enum>) type, str);
				} else if (type == File.class) {
					val = new File(str);
				}
			}
			vals[i] = val;
		}
		return vals;
	}

	/**
	 * The usage: the description, the brief form of every argument, then each argument on its own
	 * line.
	 */
	@Override
	public String toString() {
		String str = ((description != null) ? description : "") + "\n";
		String brief = "";
		for (Argument arg : arguments) {
			brief += (brief.length() > 0 ? " " : "") + arg.toBriefString();
		}
		str += brief + "\n";
		for (Argument arg : arguments) {
			str += arg + "\n";
		}
		return str;
	}

}
