/*
 * Runs three TimeoutThread subclasses through startAndJoinWithTimeout and checks the returned
 * value and timedOut: one task has already ended before the wait begins, one has a limit of 0, and
 * one sleeps well past a 200 ms limit.
 */
package ca.pelvirex.java.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeoutThreadTest {

	@Test
	public void fastAndSlow() throws Throwable {
		TimeoutThread fast = new TimeoutThread("fast") {
			protected Object doRun() {
				return "done";
			}

			// The task ends before the caller starts waiting.
			public void start() {
				super.start();
				while(isAlive()) {
					Thread.onSpinWait();
				}
			}
		};
		long start = System.currentTimeMillis();
		assertEquals("done", fast.startAndJoinWithTimeout(5000));
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertFalse(fast.timedOut());

		TimeoutThread unlimited = new TimeoutThread("unlimited") {
			protected Object doRun() {
				return "done";
			}
		};
		// With a limit of 0 the call still returns the task's result, so zero does not mean an
		// empty wait.
		assertEquals("done", unlimited.startAndJoinWithTimeout(0));
		assertFalse(unlimited.timedOut());

		TimeoutThread slow = new TimeoutThread("slow") {
			protected Object doRun() throws Exception {
				Thread.sleep(3000);
				return "late";
			}
		};
		// Daemon, so the thread still sleeping after the test gives up does not hold the JVM open.
		slow.setDaemon(true);
		// The task sleeps 3000 ms, so no result exists after 200 ms and null comes back with
		// timedOut set.
		assertNull(slow.startAndJoinWithTimeout(200));
		assertTrue(slow.timedOut());
	}
}
