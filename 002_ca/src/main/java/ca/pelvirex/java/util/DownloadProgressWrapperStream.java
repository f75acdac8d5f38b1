/*
 * Passes each write to the wrapped stream unchanged, then adds its size to a running total
 * reported to the optional listener.
 */
package ca.pelvirex.java.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written, from startFrom on, and reports each write to the listener when there
 * is one.
 */
public class DownloadProgressWrapperStream extends FilterOutputStream {

	private final DownloadListener listener;
	private final long length;
	private long bytesDone;

	public DownloadProgressWrapperStream(OutputStream out, long startFrom, long length) {
		this(out, null, startFrom, length);
	}

	public DownloadProgressWrapperStream(OutputStream out, DownloadListener listener, long startFrom, long length) {
		super(out);
		this.listener = listener;
		// Seeding the total with startFrom lets a resumed download count bytes already held:
		// startFrom 1000 plus a 500-byte write reports 1500.
		this.bytesDone = startFrom;
		this.length = length;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		onWritten(1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Overridden so a block is forwarded in one call and counted once.
		out.write(b, off, len);
		onWritten(len);
	}

	private void onWritten(int count) {
		bytesDone += count;
		if (listener != null) {
			listener.onProgress(bytesDone, length);
		}
	}
}
