/*
 * Builds jars from nested classes and runs JarRunner on them in child JVMs, checking the exit
 * status it returns and its error messages.
 */
package ca.pelvirex.deploy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.pkg.dist.DistributionBundleTest;
import ca.pelvirex.test.ChildJvm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarRunnerTest {

	public static class Three {
		public static void main(String[] args) {
			// about 200 KB, more than a pipe holds
			for (int i = 0; i < 4000; i++) {
				System.out.println(i + " " + "x".repeat(45));
			}
			// The status 3 is what exitsWithTheJarsStatus expects JarRunner's own process to end
			// with.
			System.exit(3);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void exitsWithTheJarsStatus() throws Exception {
		DistributionBundleTest.jar(tmp.newFile("three.jar"), Three.class);
		ChildJvm r = ChildJvm.run(tmp.getRoot(), JarRunner.class.getName(), "three.jar");
		assertEquals(r.toString(), 3, r.exit);
		// The last line proves output beyond a pipe's capacity reached the parent.
		assertTrue(r.out.contains("\n3999 xxx"));
	}

	@Test
	public void badArgumentsExitMinusOne() throws Exception {
		// Cases and messages pair by index; 255 is an exit of -1 seen as an unsigned byte.
		String[][] cases = { {}, { "three.zip" }, { "none.jar" } };
		String[] says = { "Expected a jar file", "to end with .jar", "to exist" };
		for (int i = 0; i < cases.length; i++) {
			ChildJvm r = ChildJvm.run(tmp.getRoot(), JarRunner.class.getName(), cases[i]);
			assertEquals(r.toString(), 255, r.exit);
			assertTrue(r.err, r.err.contains(says[i]));
		}
	}
}
