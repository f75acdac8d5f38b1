package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;

import java.util.List;

/**
 * 
 * An implementation useful for beans and subclassing.
 * 
 */

public abstract class ValidateImpl implements Validate {

    /**
     * If errors are found, ignores them.  Users must validate with:
     * {@link #validate()}
     */
    transient private boolean ignoreErrors;
    

    /**
     * Returns a list of errors or an empty list
     * @return list of errors (if any)
     */
    abstract public List<String> validate();

    @Override
    public void validateAssert() throws ValidationException {
            List<String> errs = validate();
            // Errors are still computed when ignored, and only the throw is suppressed, so callers
            // of validate() get the same list either way.
            if (!errs.isEmpty() && !ignoreErrors) {
                throw new ValidationException(errs);
            }
    }
    
    @Override
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors=ignoreErrors;
    }
}
