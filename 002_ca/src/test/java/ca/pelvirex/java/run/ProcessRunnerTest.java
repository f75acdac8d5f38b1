/*
 * Runs real shell children through ProcessRunner. A child that writes heavily to both stdout and
 * stderr must still finish and return its exit code 4. An interrupt already pending before run
 * must end it with KilledException, with or without verbose output, and leave the flag set. A
 * child stalled after a prompt, with its output captured, must be killed by the 1000 ms limit.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProcessRunnerTest {

	@Test
	public void quietRunOfALoudChildEnds() throws Exception {
		// about 600 KB on each stream, far more than a pipe holds
		ProcessRunner r = new ProcessRunner(new String[] { "sh", "-c", "seq 100000; seq 100000 >&2; exit 4" });
		assertEquals(4, r.setMaxTime(20000).run());
	}

	@Test
	public void interruptedWaitIsNoSuccess() throws Exception {
		for (boolean verbose : new boolean[] { false, true }) {
			ProcessRunner r = new ProcessRunner(new String[] { "sleep", "5" });
			if (verbose)
				r.setVerbose();
			// The flag is set before run, so the wait inside run meets it at once.
			Thread.currentThread().interrupt();
			try {
				r.run();
				fail("an interrupted run returned");
			} catch (ProcessRunner.KilledException e) {
				// Thread.interrupted also clears the flag, so the next pass of the loop begins
				// with a clean thread.
				assertTrue(Thread.interrupted());
			}
		}
	}

	@Test
	public void maxTimeEndsAStalledPrompt() throws Exception {
		ProcessRunner r = new ProcessRunner(new String[] { "sh", "-c", "printf 'Password: '; exec sleep 30" });
		r.captureOutput().setMaxTime(1000);
		long start = System.currentTimeMillis();
		try {
			r.run();
			fail("ran past its maximum time");
		} catch (ProcessRunner.KilledException e) {
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
	}
}
