/*
 * Checks that FinderTester exits with 0 in a child JVM and that its output opens with the finding
 * message. It then runs ClassFinder in this JVM over system classes under java.util.zip that
 * extend InputStream, and expects GZIPInputStream among them.
 */
package test.ca.pelvirex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.loader.ClassFinder;
import ca.pelvirex.test.ChildJvm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FinderTesterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scansTheJdkAndClassPath() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), FinderTester.class.getName());
		// The message holds the child's exit code, stdout and stderr, so a failure shows why.
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.startsWith("Finding classes...."));

		// the JDK's classes come from the runtime image
		List<Class<?>> found = new ArrayList<Class<?>>();
		new ClassFinder((aClass, loadedFrom) -> found.add(aClass)).includeSystem()
				.addEventualSuperClassFilter(InputStream.class).addPrefix("java.util.zip").find();
		assertTrue(found.toString(), found.contains(GZIPInputStream.class));
	}
}
