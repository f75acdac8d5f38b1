/*
 * Handles any Throwable by writing it as an error-level log4j entry with its stack trace.
 */
package ca.pelvirex.error;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogErrorHandler implements ErrorHandler {
    private final static Logger log = LogManager.getLogger(LogErrorHandler.class);

    @Override
    public void handle(Throwable t)
    {
        log.error("Unhandled error", t);
    }
}
