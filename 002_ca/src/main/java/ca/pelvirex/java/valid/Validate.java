package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;

import java.util.List;

public interface Validate {

    /**
     * @return list of errors (if any), or an empty list
     */
    public List<String> validate();

    public void validateAssert() throws ValidationException;

    public void setIgnoreErrors(boolean ignoreErrors);
}
