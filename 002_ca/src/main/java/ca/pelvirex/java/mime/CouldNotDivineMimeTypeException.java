/*
 * Checked exception carrying a message only; MimeTypeManager throws it when nothing matches a
 * name.
 */
package ca.pelvirex.java.mime;

public class CouldNotDivineMimeTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CouldNotDivineMimeTypeException(String msg) {
		super(msg);
	}
}
