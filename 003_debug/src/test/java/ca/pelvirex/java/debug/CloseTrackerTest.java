/*
 * Runs its own main in a child JVM, so that the CloseTracker timeout, the printed reports and the
 * debug folder all stay in a temporary working directory. The main tracks one file stream that it
 * never closes and ten empty streams that it closes at once, then sleeps. The test expects exactly
 * one failure report, naming the file stream, and one saved report file, and it expects the file
 * stream to be closed by the end.
 */
package ca.pelvirex.java.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.test.ChildJvm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloseTrackerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Tracks a stream left open and ten closed at once, then waits past the timeout. */
	public static void main(String[] args) throws Exception {
		CloseTracker.setTimeout(1);
		// A relative path, so in.txt is looked up in the child's working directory, where the test
		// creates it first.
		FileInputStream unclosed = new FileInputStream("in.txt");
		new CloseTracker(unclosed);
		for (int i = 0; i < 10; i++) {
			new CloseTracker(new ByteArrayInputStream(new byte[0])).close();
		}
		Thread.sleep(2500);
		System.out.println("still open: " + unclosed.getChannel().isOpen());
	}

	@Test
	public void closesAndReportsOnlyTheUnclosedStream() throws Exception {
		tmp.newFile("in.txt");
		ChildJvm r = ChildJvm.run(tmp.getRoot(), CloseTrackerTest.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		// The test expects the last closed stream to be numbered 11, after FileInputStream1, and
		// to print open and then closed.
		assertTrue(r.out, r.out.contains("ByteArrayInputStream11: open\nByteArrayInputStream11: closed\n"));
		// Splitting gives one more piece than there are matches, so 2 pieces means exactly one
		// FAILED.
		assertEquals(r.out, 1, r.out.split("FAILED").length - 1);
		assertTrue(r.out, r.out.contains("FileInputStream1: FAILED TO CLOSE (stack saved to: debug/unclosed-stream-"));
		assertTrue(r.out, r.out.contains("still open: false"));
		String[] reports = new File(tmp.getRoot(), "debug").list();
		assertEquals(1, reports.length);
		assertTrue(reports[0], reports[0].matches("unclosed-stream-\\d+\\.txt"));
	}
}
