/*
 * Watches one Closeable for a fixed time and reports it if it is still open. The constructor
 * records the creation site as the first stack frame outside constructors and the java and sun
 * packages, then starts a daemon thread whose run sleeps for the timeout. Calling close marks the
 * tracker and interrupts that sleep. Otherwise run closes the resource itself and, if the tracker
 * is still not marked closed, writes the creation site to a file under debug.
 */
package ca.pelvirex.java.debug;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Tracks a {@link Closeable} and, if it is not marked as closed within the timeout, closes it
 * and saves the stack it was created from to a file under debug/
 */
public class CloseTracker implements Runnable {
	/**
	 * Shared by all trackers and raised once per tracked resource to build ids such as
	 * FileInputStream3.
	 */
	private static int count = 0;
	@SuppressWarnings("unused")
	private Writer inWriter;
	private Closeable closeable;
	private String createStack;
	private Thread thread;
	private boolean closed;
	private String id;
	private boolean ignore = false;
	/**
	 * While true, any CloseTracker constructed in the meantime skips all setup; it is set during
	 * construction and during report writing.
	 */
	private static boolean off = false;
	private static int timeout = 30 * 1000;
	
	public CloseTracker(Closeable cl) {
		if (!off) {
			closeable = cl;
			off = true;
			try {
				String stack = getStackTrace(new RuntimeException("here")).trim();
				String[] ts = stack.split("\n");
				count++;
				id = closeable.getClass().getSimpleName() + count;
				createStack = stack;
				// Index 0 is this constructor's own frame. For example, after 'at
				// java.io.FileInputStream.<init>' comes 'at app.Loader.load(Loader.java:12)', and
				// that second line is kept.
				for (int i=1; i<ts.length; i++) {
					String curr = ts[i];
					if (curr.indexOf("<init>") == -1 && !curr.contains("at java") && !curr.contains("at sun")) {
						createStack = curr.trim();
						break;
					}
				}
				// If no frame passed the filter, createStack is still the whole trace, and a frame
				// such as 'at java.io...' in it marks the tracker ignored.
				if (createStack.contains(" java.")) {
					ignore = true;
				}
				if (System.out != null) System.out.println(id + ": open");
				thread = new Thread(this, "close-tracker");
				thread.setDaemon(true);
				thread.start();
			} finally {
				off = false;
			}
		}
	}
	
	/**
	 * @see Runnable#run()
	 */
	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) { }
		if (!closed) {
			if (ignore) {
				return;
			}
			try {
				closeable.close();
			} catch (IllegalStateException e) {
				closed = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!closed) {
				// The same creation site always gives the same file name, so later leaks from that
				// site only print that the stack was already saved.
				int hash = createStack.trim().hashCode();
				if (hash < 0) {
					hash *= -1;
				}
				String fn = "debug/unclosed-" + (closeable != null ? "stream" : "writer") + "-" + hash + ".txt";
				File outFile = new File(fn);
				if (!outFile.exists()) {
					outFile.getParentFile().mkdirs();
					try {
						off = true;
						PrintWriter out = new PrintWriter(new FileWriter(outFile));
						try {
							out.println(id + ": " + createStack);
						} finally {
							out.flush();
							out.close();
							off = false;
						}
					} catch (IOException e) {
						off = false;
						String cn = closeable != null ? closeable.getClass().getName() : inWriter.getClass().getName();
						System.err.println(id + ": " + cn + " was not closed in time.  Created " + createStack.trim());
						e.printStackTrace();
					}
					if (System.out != null) System.out.println(id + ": FAILED TO CLOSE (stack saved to: " + fn + ")");
				} else {
					if (System.out != null) System.out.println(id + ": FAILED TO CLOSE (stack already saved to: " + fn + ")");
				}
			}
		}
	}
	
	/**
	 * Keeps only lines starting with a tab and 'at', which drops the message and 'Caused by'
	 * lines. Returns null for null and an empty string when there are no frames.
	 */
	public static String getStackTrace(Throwable t) {
		String result = "";
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
		} finally {
			pw.close();
		}
		BufferedReader lines = new BufferedReader(new StringReader(sw.toString()));
    	try {
			for (String currLine = lines.readLine(); currLine != null; currLine = lines.readLine()) {
				if (currLine.startsWith("\tat")) {
					result += currLine + "\n";
				}
			}
		} catch (IOException ioe) {
				// Impossible
			ioe.printStackTrace(System.err);
		}
		return result;
	}
	
	public void close() {
		// A tracker built while off was set has no resource, thread or id, so there is nothing to
		// mark.
		if (closeable == null) return;
		if (!closed) {
			if (System.out != null  && id != null) System.out.println(id + ": closed");
			closed = true;
			// Wakes run from its sleep; run then sees closed and exits without closing or
			// reporting.
			if (thread != null) thread.interrupt();
		}
	}
	
	public void ignore() {
		ignore = true;
	}
	
	/**
	 * Sets the amount to wait before alerting an unused writer/stream
	 * @param timeoutInS	The number in seconds to wait
	 */
	public static void setTimeout(int timeoutInS) {
		// Converts seconds to milliseconds, so the default of 30 becomes 30000. It is read by run
		// when the sleep starts, so it only affects trackers whose thread has not yet begun
		// sleeping.
		timeout = timeoutInS * 1000;
	}
}
