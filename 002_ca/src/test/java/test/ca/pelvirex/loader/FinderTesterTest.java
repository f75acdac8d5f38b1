package test.ca.pelvirex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.test.ChildJvm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FinderTesterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scansTheJdkAndClassPath() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), FinderTester.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.startsWith("Finding classes...."));
	}
}
