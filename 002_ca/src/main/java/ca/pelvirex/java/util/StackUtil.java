package ca.pelvirex.java.util;

public class StackUtil {

	/**
	 * @return the name of the class that called the method that called this one.
	 */
	public static String getCallingClass() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// [0] is this method, [1] the method asking, [2] its caller.
		return trace[2].getClassName();
	}
}
