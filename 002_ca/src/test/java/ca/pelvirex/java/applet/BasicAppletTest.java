/*
 * Tests BasicApplet's colour parsing in process and its init in child JVMs, where Hello's main
 * supplies parameters through a proxy AppletStub and prints each step to stdout for the parent to
 * match.
 */
package ca.pelvirex.java.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Color;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.test.ChildJvm;

/**
 * init runs in a child JVM in the X display named by DISPLAY (Xvfb in CI), with the page bridge
 * stand-in from stubs/ patched into jdk.jsobject or without it.
 */
public class BasicAppletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Hello extends BasicApplet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doInit() {
			System.out.println("doInit");
		}

		public static void main(String[] args) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", "a1");
			params.put("bgcolor", "#00ff00");
			params.put("funcNameHandleDebug", "debug");
			Hello applet = new Hello();
			// Every stub call is answered by looking up its first argument in params, which serves
			// getParameter for id, bgcolor and funcNameHandleDebug.
			applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
					new Class<?>[] { AppletStub.class }, (p, m, a) -> params.get(a[0])));
			applet.init();
			System.out.println(applet.getBackground());
			// Exiting explicitly ends the child even while AWT threads are alive.
			System.exit(0);
		}
	}

	@Test
	public void colorFromString() {
		assertEquals(Color.red, BasicApplet.colorFromString("red"));
		assertEquals(Color.green, BasicApplet.colorFromString("#00ff00"));
		// An unknown name returns the given fallback.
		assertEquals(Color.black, BasicApplet.colorFromString("nocolor", Color.black));
	}

	@Test
	public void initThroughPageBridge() throws Exception {
		Assume.assumeNotNull(System.getenv("DISPLAY"));
		File classes = tmp.newFolder("stubs");
		// Compiles the JSObject source under ../stubs as a patch to jdk.jsobject into the
		// temporary folder; 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--patch-module", "jdk.jsobject=../stubs", "--add-modules", "java.desktop",
				"--add-reads", "jdk.jsobject=java.desktop", "-d", classes.getPath(),
				"../stubs/netscape/javascript/JSObject.java"));
		ChildJvm run = ChildJvm.run(tmp.getRoot(), Arrays.asList("--patch-module",
				"jdk.jsobject=" + classes, "--add-reads", "jdk.jsobject=java.desktop"), Hello.class.getName());
		assertEquals(run.toString(), 0, run.exit);
		// Expected order: a debug call carrying applet ID a1, doInit, an appletInit call with no
		// arguments, then green from #00ff00.
		assertTrue(run.toString(), run.out.matches("(?s)window\\.debug\\[.*, Applet ID: a1\\]\ndoInit\n"
				+ "window\\.appletInit\\[\\]\njava\\.awt\\.Color\\[r=0,g=255,b=0\\]\n"));
	}

	@Test
	public void initWithoutPageBridge() throws Exception {
		Assume.assumeNotNull(System.getenv("DISPLAY"));
		ChildJvm run = ChildJvm.run(tmp.getRoot(), Hello.class.getName());
		// Without the patch the failed window lookup goes to stderr, yet doInit and the background
		// still happen.
		assertTrue(run.toString(), run.err.contains("Cannot get a reference to the container window"));
		assertTrue(run.toString(), run.out.endsWith("doInit\njava.awt.Color[r=0,g=255,b=0]\n"));
	}
}
