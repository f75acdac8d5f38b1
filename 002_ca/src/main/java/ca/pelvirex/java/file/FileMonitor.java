package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Checks a file about once a second on a shared daemon thread and tells the listener when its
 * modification time or existence changes.
 */
public class FileMonitor extends TimerTask {

	public static class FileChangeEvent extends Event {
		public final File changed;

		public FileChangeEvent(File changed) {
			this.changed = changed;
		}
	}

	private static final Logger log = Logger.getLogger(FileMonitor.class);

	private static final Timer timer = new Timer("file-monitor", true);

	private final Listener listener;
	private final File file;
	private boolean existed;
	private long lastModified;

	private FileMonitor(Listener listener, File file) {
		this.listener = listener;
		this.file = file;
		this.existed = file.exists();
		this.lastModified = file.lastModified();
	}

	public static FileMonitor createFor(Listener listener, File file) {
		FileMonitor monitor = new FileMonitor(listener, file);
		timer.schedule(monitor, 1000, 1000);
		return monitor;
	}

	@Override
	public void run() {
		boolean exists = file.exists();
		long modified = file.lastModified();
		if(exists != existed || modified != lastModified) {
			existed = exists;
			lastModified = modified;
			try {
				listener.onEvent(this, new FileChangeEvent(file));
			} catch (RuntimeException e) {
				// A failing listener must not end the thread shared by every monitor.
				log.warn("Error notifying change of: " + file, e);
			}
		}
	}
}
