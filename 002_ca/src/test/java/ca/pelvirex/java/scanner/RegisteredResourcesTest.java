/*
 * Runs a ClassScanner over target/classes in a child JVM whose working folder is the temporary
 * folder. The scan writes etc/resources.list there. The test compares that file with the shipped
 * META-INF/etc/resources.list, with both files' lines sorted.
 */
package ca.pelvirex.java.scanner;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped META-INF/etc/resources.list is what RegisterHandler finds over the library's classes.
 */
public class RegisteredResourcesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static void main(String[] args) {
		ClassScanner scanner = new ClassScanner();
		scanner.addScanPath(new File(args[0]));
		// prime runs the scan; its list lands under etc in the child's working folder.
		scanner.prime();
	}

	@Test
	public void shippedListMatchesTheScan() throws Exception {
		// Resolved against the test process's working folder, where the build output sits.
		File classes = new File("target/classes").getAbsoluteFile();
		ChildJvm r = ChildJvm.run(tmp.getRoot(), getClass().getName(), classes.getPath());
		assertEquals(r.toString(), 0, r.exit);
		// The scan's order follows the directory listing, so the lines are compared sorted.
		assertEquals(sorted(Paths.get("src/main/resources/META-INF/etc/resources.list")),
				sorted(tmp.getRoot().toPath().resolve("etc/resources.list")));
	}

	private static List<String> sorted(Path file) throws Exception {
		List<String> lines = Files.readAllLines(file);
		Collections.sort(lines);
		return lines;
	}

}
