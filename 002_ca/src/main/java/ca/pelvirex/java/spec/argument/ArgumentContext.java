package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/**
 * The values given on a command line, by argument.
 */
public class ArgumentContext {

	/**
	 * value is a String, Boolean.TRUE for a unary argument, or a String[] when the argument was
	 * given more than once.
	 */
	public static class ArgCtx {
		public Object value;
	}

	private final Map<Argument, ArgCtx> provided = new HashMap<Argument, ArgCtx>();

	public boolean wasProvided(Argument arg) {
		return provided.containsKey(arg);
	}

	public ArgCtx getArgCtx(Argument arg) {
		return provided.get(arg);
	}

	void provide(Argument arg, Object value) {
		ArgCtx argCtx = provided.get(arg);
		if (argCtx == null) {
			argCtx = new ArgCtx();
			argCtx.value = value;
			provided.put(arg, argCtx);
		} else if (argCtx.value instanceof String) {
			argCtx.value = new String[] { (String) argCtx.value, (String) value };
		} else if (argCtx.value instanceof String[]) {
			String[] old = (String[]) argCtx.value;
			String[] vals = new String[old.length + 1];
			System.arraycopy(old, 0, vals, 0, old.length);
			vals[old.length] = (String) value;
			argCtx.value = vals;
		}
	}

}
