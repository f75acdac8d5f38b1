/*
 * Checks that LogErrorHandler logs a handled error at ERROR level with the same Throwable
 * attached, and that a NotSupportedError built with no arguments names the method that created it.
 * An appender added to the handler's log4j logger captures each event into a list, which the
 * assertions then read.
 */
package ca.pelvirex.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.throwable.NotSupportedError;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

public class ErrorHandlerTest {

	@Test
	public void logsAndNamesCaller() {
		List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		Logger.getLogger(LogErrorHandler.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		NotSupportedError error = new NotSupportedError();
		new LogErrorHandler().handle(error);
		assertEquals(Level.ERROR, events.get(0).getLevel());
		assertSame(error, events.get(0).getThrowableInformation().getThrowable());
		// The expected prefix holds this test's own class and method name, so renaming either
		// changes the text the error must produce.
		assertTrue(error.getMessage(), error.getMessage().startsWith("Not supported: " + getClass().getName() + ".logsAndNamesCaller("));
	}
}
