/*
 * Checked exception that carries a message only, with no cause.
 */
package ca.pelvirex.java.config;

public class NoSuchEntryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoSuchEntryException(String msg)
	{
		super(msg);
	}
}
