/*
 * Unchecked exception for a malformed command line, such as an unknown token.
 */
package ca.pelvirex.java.spec.argument;

public class SpecificationError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SpecificationError(String msg) {
		super(msg);
	}

}
