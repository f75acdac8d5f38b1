/*
 * Runs DebugTester's main in a child JVM inside a temporary folder, so its relative paths and any
 * exit it calls stay out of the test JVM, and requires exit code 0 and output ending in Success.
 */
package test.ca.pelvirex.java.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.test.ChildJvm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugTesterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsToSuccess() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), DebugTester.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.endsWith("Success.\n"));
	}
}
