package ca.pelvirex.java.throwable;

public class NotImplementedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public NotImplementedException()
	{
		super("Not implemented");
	}
}
