/*
 * Checked exception holding only a message, with no cause attached.
 */
package ca.pelvirex.java.spec;

public class SpecificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpecificationException(String msg) {
		super(msg);
	}

}
