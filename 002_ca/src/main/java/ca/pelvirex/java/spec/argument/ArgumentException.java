/*
 * Checked exception for a bad argument value, carrying only a message.
 */
package ca.pelvirex.java.spec.argument;

public class ArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArgumentException(String msg) {
		super(msg);
	}

}
