package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * Stand-in for the browser Java plug-in's JSObject (plugin.jar), which is not part of this
 * project. It has the members BasicApplet calls: call, getMember and the plug-in's static
 * getWindow(Applet); the page window it returns only prints each call and member lookup to stdout.
 * <p>
 * Compile: javac --patch-module jdk.jsobject=stubs --add-modules java.desktop
 * --add-reads jdk.jsobject=java.desktop -d out/stubs stubs/netscape/javascript/JSObject.java
 * <br>
 * Run: java --patch-module jdk.jsobject=out/stubs --add-reads jdk.jsobject=java.desktop ...
 */
public abstract class JSObject {

	protected JSObject() {
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	/** The page window holding the given applet. */
	public static JSObject getWindow(Applet applet) throws JSException {
		return new Page("window");
	}

	/** A page object that prints what is asked of it. */
	private static class Page extends JSObject {
		private final String name;

		Page(String name) {
			this.name = name;
		}

		@Override
		public Object call(String methodName, Object... args) {
			System.out.println(name + "." + methodName + Arrays.toString(args));
			return null;
		}

		@Override
		public Object getMember(String member) {
			System.out.println(name + "." + member);
			return new Page(name + "." + member);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
