import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ca.pelvirex.java.applet.BasicApplet;

/**
 * The host's part for a BasicApplet: the applet's parameters, which a page would give in its
 * applet tag, and a Frame in place of the page. Each argument name=value sets a parameter. The page
 * functions are reached through netscape.javascript.JSObject, so run it with the stand-in from
 * stubs/ patched into jdk.jsobject.
 */
public class AppletExample {

	public static class HelloApplet extends BasicApplet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doInit() {
			add(new Label("Hello from applet " + getId()));
		}
	}

	public static void main(String[] args) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("id", "hello");
		params.put("bgcolor", "orange");
		params.put("funcNameHandleDebug", "appletDebug");
		params.put("funcNameHandleError", "appletError");
		params.put("onclick", "appletClicked");
		for (String arg : args) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}

		final Applet applet = new HelloApplet();
		applet.setStub(new AppletStub() {
			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public URL getDocumentBase() {
				return getCodeBase();
			}

			@Override
			public URL getCodeBase() {
				try {
					return new File(".").toURI().toURL();
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public String getParameter(String name) {
				return params.get(name);
			}

			@Override
			public AppletContext getAppletContext() {
				return null;
			}

			@Override
			public void appletResize(int width, int height) {
				applet.setSize(width, height);
			}
		});

		Frame frame = new Frame("AppletExample");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.add(applet);
		frame.setSize(320, 120);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
