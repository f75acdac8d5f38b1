/*
 * Unchecked exception whose message always begins with "Not supported: ", followed by the caller's
 * text or, with no argument, the description of stack frame 2, usually the code that constructed
 * it.
 */
package ca.pelvirex.java.throwable;

public class NotSupportedError extends RuntimeException
{
    private String message;

    public NotSupportedError()
    {
        this.message = "Not supported: " +  Thread.currentThread().getStackTrace()[2].toString();
    }

    public NotSupportedError(String message)
    {
        this.message = "Not supported: " + message;
    }

    @Override
    public String getMessage()
    {
        return this.message;
    }
}
