/*
 * Checks how close tracking reacts to four kinds of stream: a Reader and an InputStream over this
 * class's own resource, then a Writer and an OutputStream over a temporary file. Each test first
 * opens, uses and closes a stream promptly. It then opens another and holds it open for six
 * seconds before closing, printing which tracker message should have appeared. The tracker timeout
 * is set before anything else, so every stream opened afterwards runs under it. Any exception
 * prints its stack trace and exits with status 1.
 */
package test.ca.pelvirex.java.debug;

import ca.pelvirex.java.debug.CloseTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class DebugTester {
	public static void main(String[] args) {
		try {
			
			// Set before any stream is opened, so all four tests run under the same timeout.
			CloseTracker.setTimeout(5);
			
			ClassLoader loader = DebugTester.class.getClassLoader();
			
			// Turns the class name into its resource path, e.g.
			// "test/ca/pelvirex/java/debug/DebugTester.class", so there is always a known readable
			// resource to open.
			URL classURL = loader.getResource(DebugTester.class.getName().replace(".", "/") + ".class");
			
			File tempFile = File.createTempFile("temp", ".tmp");
			// Removed when the JVM shuts down normally, which includes the System.exit calls
			// below. Both write tests reuse this file, and each new FileOutputStream or FileWriter
			// truncates it first.
			tempFile.deleteOnExit();
			
			testReader(classURL);
			
			testInputStream(classURL);
			
			testWriter(tempFile);
			
			testOutputStream(tempFile);
			
			System.out.println("Success.");
			// Status 0 is reached only after all four tests return without throwing.
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void testOutputStream(File tempFile) throws IOException, InterruptedException {
		System.out.println("Writing OutputStream: " + tempFile.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(tempFile);
		out.write("this is some text".getBytes());
		out.flush();
		out.close();
		System.out.println("Closed.  Should have seen close message");
		
		System.out.println("Writing OutputStream for fault: " + tempFile.getAbsolutePath());
		out = new FileOutputStream(tempFile);
		out.write("this is some text".getBytes());
		out.flush();
		// The stream stays open and idle for six seconds before close, giving the tracker's
		// timeout a chance to act while the stream is still open.
		Thread.sleep(6000);
		out.close();
		System.out.println("Closed.  Should have seen force closed message");
	}

	private static void testWriter(File tempFile) throws InterruptedException, IOException {
		System.out.println("Writing Writer: " + tempFile.getAbsolutePath());
		FileWriter out = new FileWriter(tempFile);
		out.write("this is some text".toCharArray());
		out.flush();
		out.close();
		System.out.println("Closed.  Should have seen close message");
		
		System.out.println("Writing OutputStream for fault: " + tempFile.getAbsolutePath());
		out = new FileWriter(tempFile);
		out.write("this is some text".toCharArray());
		out.flush();
		Thread.sleep(6000);
		out.close();
		System.out.println("Closed.  Should have seen force closed message");
		
	}

	private static void testInputStream(URL url) throws IOException,
			InterruptedException {
		System.out.println("Reading InputStream: " + url);
		InputStream in = url.openStream();
		byte[] buff = new byte[512];
		// Reads at most 512 bytes; only the open and close sequence matters here, not the data
		// read.
		in.read(buff);
		in.close();
		System.out.println("Closed.  Should have seen close message");
		
		System.out.println("Reading InputStream for fault: " + url);
		in = url.openStream();
		buff = new byte[512];
		in.read(buff);
		Thread.sleep(6000);
		in.close();
		System.out.println("Closed.  Should have seen force closed message");
	}

	private static void testReader(URL url) throws IOException,
			InterruptedException {
		System.out.println("Reading with Reader: " + url);
		// Closing the reader also closes the URL stream it wraps, so one close call ends both.
		InputStreamReader in = new InputStreamReader(url.openStream());
		char[] buff = new char[512];
		in.read(buff);
		in.close();
		System.out.println("Closed.  Should have seen close message");
		
		System.out.println("Reading Reader for fault: " + url);
		in = new InputStreamReader(url.openStream());
		buff = new char[512];
		in.read(buff);
		// Same hold-open pattern as the other fault cases: six seconds between the read and the
		// close.
		Thread.sleep(6000);
		in.close();
		System.out.println("Closed.  Should have seen force closed message");
	}
}
