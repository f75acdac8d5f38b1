/*
 * Checked exception whose message embeds the list of validation errors.
 */
package ca.pelvirex.java.throwable;

import java.util.List;

public class ValidationException extends Exception
{
    public ValidationException(List<String> errors)
    {
        super("Validation failed: " + errors);
    }
}
