/*
 * Abstract applet base that links a Java applet to the JavaScript of its hosting page. The final
 * init looks up the page window, registers itself for mouse events, reads its applet parameters,
 * runs the subclass's doInit and then calls the page function appletInit. Function calls into the
 * page go through callJS, which does nothing without a window or a function name. Errors are
 * routed through onError to a page handler named by a parameter. Mouse events call page functions
 * named by the onclick, onmouseover and onmouseout parameters, while drag events are only passed
 * to debug.
 */
package ca.pelvirex.java.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public abstract class BasicApplet extends Applet implements
		DropTargetListener, MouseListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Set while onError runs, so an error raised during error handling returns at once instead of
	 * recursing.
	 */
	private boolean handlingError = false;
	protected JSObject window;
	/**
	 * Name of the page function that receives debug messages; null turns that output off.
	 */
	private String debugFunc;
	private String id;
	/**
	 * Controls console echo of debug messages and per-parameter logging in callJS; it is separate
	 * from isDebugEnabled, which checks debugFunc.
	 */
	protected boolean debugIsEnabled = false;

	@Override
	public final void init() {
		super.init();
		try {
			/** Set up an instance of the window */
			try{
				window = getWindow();
			}catch(RuntimeException e){
				System.err.println("Cannot get a reference to the container window");
				e.printStackTrace();
			}

			addMouseListener(this);

			// Read before the first debug call so the applet ID message can already reach the
			// page.
			debugFunc = super.getParameter("funcNameHandleDebug");

			this.id = getParameter("id");
			debug("Applet ID: " + this.id);
			if (super.getParameter("bgcolor") != null) {
				setBackground(colorFromString(super.getParameter("bgcolor"),
						Color.WHITE));
			}

			// The subclass setup runs before appletInit so the page is told only after doInit
			// succeeds; any Throwable from either step ends in onError.
			doInit();
			callJS("appletInit");
		} catch (Throwable t) {
			onError("Error initializing", t);
		}
	}
	
	private JSObject getWindow(){
		try {
			// getWindow(Applet) is looked up reflectively so a JSObject class without it is
			// reported with the current classpath; the method is static, so the target passed to
			// invoke is not used.
			Method getWindowMethod = JSObject.class.getDeclaredMethod("getWindow", Applet.class);
            return (JSObject) getWindowMethod.invoke(JSObject.class, this);
		}catch(NoSuchMethodException e){
			throw new RuntimeException("No such method: " + JSObject.class.getName() + ".getWindow(Applet)\n" +
					"This method is missing in the javafx verion of the netscape.javascript libraries. " +
					"Javafx should not be on the classpath and plugin.jar should be on the classpath.\n" +
					"Classpath:\n" + System.getProperty("java.class.path"));
		}catch(Exception e){
			throw new RuntimeException("unexpected error", e);
		}		
	}

	protected abstract void doInit() throws Exception;

	public String getId() {
		return this.id;
	}
	protected void onError(Throwable e){
		onError(e.getMessage(), e);
	}

	protected void onError(String msg, Throwable e) {
		if(handlingError){
			return;
		}
		handlingError = true;
		try {
			// With message "Error initializing" and an exception whose message is "boom", the page
			// handler gets the applet and "Error initializing: boom"; if funcNameHandleError is
			// unset, callJS returns null and only the console output happens.
			callJS(getParameter("funcNameHandleError"), this, msg + (e!=null ? ": " + e.getMessage() : ""));
			System.err.println("ERROR: " + msg);
			if(e != null){
				e.printStackTrace(System.err);
			}
		} catch (Throwable t) {
			System.err.println("Error handling error");
			t.printStackTrace(System.err);
		} finally {
			handlingError = false;
		}
	}

	/**
	 * Helper for calling JavaScript functions
	 * 
	 * @param function
	 * @param parameters
	 */
	protected Object callJS(String function, Object... parameters) {
		if (function == null || window == null) {
			return null;
		}
		try {
			if (debugIsEnabled) {
				debug("Calling JS function: " + function + " with params:");
				for (Object param : parameters) {
					debug("" + param);
				}
			}
			// The varargs array becomes the JavaScript argument list; a JSException is logged and
			// yields null, while other exceptions propagate to the caller.
			return window.call(function, parameters);
		} catch (JSException e) {
			System.err.println("error calling: " + function);
			e.printStackTrace(System.err);
			return null;
		}
	}

	/** Retrieve the required param of the name given or display an error */
	protected String getRequiredParameter(String param) {
		String paramVal = super.getParameter(param);
		// An empty value counts as missing; the dialog is shown but the null or empty value is
		// still returned, so callers must check it.
		if (paramVal == null || paramVal.length() == 0) {
			showError("The required parameter: " + param + " was not given.");
		}
		return paramVal;
	}

	/**
	 * Retrieve parameter or given default if not set.
	 * 
	 * @param name
	 * @return
	 */
	protected String getParameter(String name, String defaultVal) {
		String val = super.getParameter(name);
		// Only null is replaced; an empty string set on the page is returned as is.
		if (val == null) {
			val = defaultVal;
		}
		return val;
	}

	/** Show an error in it's own window */
	protected void showError(String string) {
		// A JDialog built with no owner is modeless, so setVisible returns right away and
		// execution continues.
		JDialog dlg = new JDialog();
		dlg.setTitle("Error");
		dlg.setSize(400, 300);
		JTextArea txt = new JTextArea(string);
		dlg.add(txt);
		dlg.setVisible(true);
		System.err.println("ERROR: " + string);
	}

	protected boolean isDebugEnabled() {
		return debugFunc != null;
	}

	/** Call debug on our callbackWindow */
	protected void debug(String msg) {
		if (debugFunc != null) {
			callJS(debugFunc, this, msg);
		}
		if (debugIsEnabled) {
			System.out.println(msg);
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		debug("dragenter(" + dtde + ")");
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		debug("dragOver(" + dtde + ")");
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {

	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		debug("dragExit(" + dte + ")");
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		debug("drop: " + dtde);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		debug("mouseclicked");
		// An unset onclick parameter gives a null name, which callJS ignores.
		callJS(getParameter("onclick"), this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		debug("mousepressed");
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		debug("mousereleased");
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		debug("mouseEntered");
		callJSParameter("onmouseover", this);
	}

	/**
	 * Same as callJS, but get the method from the parameters
	 * 
	 * @param methodName
	 * @param params
	 */
	protected void callJSParameter(String methodName, Object... params) {
		String mParam = getParameter(methodName);
		if (mParam != null) {
			callJS(mParam, params);
		}
	}

	protected JSObject getDocument() {
		return (JSObject) window.getMember("document");
	}

	@Override
	public void mouseExited(MouseEvent e) {
		debug("mouseExited");
		callJSParameter("onmouseout", this);
	}

	/**
	 * Decode the given color string.
	 * 
	 * @param name
	 * @return
	 */
	public static Color colorFromString(String name)
			throws NumberFormatException {
		try {
			// First tries a public static Color field with the given name, e.g. "red" or "BLUE";
			// any lookup failure falls through to numeric decoding.
			Field field = Color.class.getField(name);
			return (Color) field.get(null);
		} catch (Exception e) {
			// ignore, try to decode next
		}
		// "#ff0000" becomes "0xff0000", which Color.decode reads as red 255, green 0, blue 0; a
		// string that fits neither form throws NumberFormatException.
		if (name.startsWith("#")) {
			name = "0x" + name.substring(1);
		}
		return Color.decode(name);
	}

	/**
	 * Decode the given color string.
	 * 
	 * @param name
	 * @return
	 */
	public static Color colorFromString(String name, Color defaultColor) {
		try {
			return colorFromString(name);
		} catch (NumberFormatException ee) {
			System.err.println("No color from name: " + name
					+ " using default: " + defaultColor);
			return defaultColor;
		}
	}
}
