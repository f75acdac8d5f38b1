package ca.pelvirex.java.spec.argument;

/**
 * Reads a command line against an ArgumentSpecification. A token names an argument when it equals
 * one of its names or "--" + one of its names. A unary argument takes no value, any other takes
 * the next token. Required arguments are checked by Argument when a value is read.
 */
public class StringArrayParser {

	public ArgumentContext parse(ArgumentSpecification spec, String[] args) {
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < args.length; i++) {
			Argument arg = find(spec, args[i]);
			if (arg == null) {
				throw new SpecificationError("Unknown argument: " + args[i] + "\n" + spec);
			}
			if (arg.getNames().contains("--help")) {
				System.out.println(spec);
				System.exit(0);
			}
			if (arg.isUnary()) {
				ctx.provide(arg, Boolean.TRUE);
			} else {
				if (i + 1 >= args.length) {
					throw new SpecificationError("Expected a value after: " + args[i] + "\n" + spec);
				}
				ctx.provide(arg, args[++i]);
			}
		}
		return ctx;
	}

	private Argument find(ArgumentSpecification spec, String token) {
		for (Argument arg : spec.getArguments()) {
			for (String name : arg.getNames()) {
				if (token.equals(name) || token.equals("--" + name)) {
					return arg;
				}
			}
		}
		return null;
	}

}
