package ca.pelvirex.java.lang;

import org.apache.log4j.Logger;

/**
 * Thread that runs a task and lets the caller wait for its result for a limited time.
 */
public abstract class TimeoutThread extends Thread {
	private static final Logger log = Logger.getLogger(TimeoutThread.class);
	private Object result;
	private Throwable thrown;
	private boolean running;
	private long stop;
	private long runtime;
	private long start;
	private boolean timedOut;

	public TimeoutThread(String name) {
		super(name);
	}

	/**
	 * Runs the task.
	 */
	@Override
	public final void run() {
		log.info("Starting thread: " + getName());
		runtime = -1;
		timedOut = false;
		start = System.currentTimeMillis();
		running = true;
		thrown = null;
		result = null;
		try {
			try {
				result = doRun();
			} catch (Throwable t) {
				thrown = t;
				// The message is kept as the result, but startAndJoinWithTimeout throws the stored
				// throwable rather than returning it.
				result = t.getMessage();
			}
		} finally {
			runtime = System.currentTimeMillis() - start;
			log.info("Thread finished , runtime was: " + runtime);
			running = false;
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	/**
	 * Subclasses should override this method to do the work
	 */
	protected abstract Object doRun() throws Throwable;

	/**
	 * Give a hint that I should stop if you can.
	 */
	public void suggestStop() {
		// Only clears the running flag; the thread is not interrupted.
		running = false;
	}

	/**
	 * Starts the thread and waits up to the given timeout for it to finish.
	 */
	public Object startAndJoinWithTimeout(long timeout) throws Throwable {
		log.info("starting: " + getName());
		start();
		synchronized (this) {
			// A timeout of 0 waits with no limit. If join returns while doRun is still working,
			// the result returned is still null.
			join(timeout);
		}
		suggestStop();
		// Adds a 100 ms margin. For example, with timeout 1000, a wait that returns after 950 ms
		// gives runtime 1050, which counts as timed out.
		runtime = System.currentTimeMillis() - start + 100;
		timedOut = timeout > 0 && runtime > timeout;
		log.info("Finished run, runtime was: " + runtime + " and timeout: " + timeout + " so " + (timedOut ? "timed out" : "did not time out"));
		if (thrown != null) {
			throw thrown;
		}
		return result;
	}

	public long getRuntime() {
		return runtime;
	}

	public boolean timedOut() {
		return timedOut;
	}
}
