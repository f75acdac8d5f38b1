/*
 * Callback contract through which code hands over a Throwable for handling elsewhere.
 */
package ca.pelvirex.error;

public interface ErrorHandler
{
    void handle(Throwable t);
}
