/*
 * Describes one resource path, the URL it is read from and its mime type, and can link to the
 * entry it hides. Length and modification time are read from the located file while it exists on
 * disk, and otherwise fall back to the values given at construction.
 */
package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;

public class ResourceEntry extends ResourceItemImpl {

	public final static long LENGTH_UNKNOWN = -1;

	private static Logger log = Logger.getLogger(ResourceEntry.class);

	private URL location;
	private final long modified, length;
	private MimeType type;
	private ResourceEntry overridden;

	public ResourceEntry(String resourcePath, long length, long modified, URL location) {
		super(resourcePath);
		this.modified = modified;
		this.location = location;
		this.length = length;
		try {
			// The mime type is guessed from the path; when no guess can be made, text/plain is
			// used.
			this.type = MimeTypeManager.getMimeTypeFor(resourcePath);
		} catch (CouldNotDivineMimeTypeException e) {
			type = MimeType.TEXT_PLAIN;
		}
	}

	public ResourceEntry(String path, File overrideFile) {
		super(path);
		// These captured values only serve as fallbacks, because length() and lastModified() read
		// the file directly while it exists.
		this.modified = overrideFile.lastModified();
		this.length = overrideFile.length();
		try {
			location = overrideFile.toURL();
		} catch (MalformedURLException e1) {
			throw new RuntimeException("Unexpected error", e1);
		}
		try {
			type = MimeTypeManager.getMimeTypeFor(overrideFile);
		} catch (CouldNotDivineMimeTypeException e) {
			log.warn("Error getting mime type for: "+location+" using text/plain");
			type = MimeType.TEXT_PLAIN;
		}
	}

	public String getName() {
		return new File(path).getName();
	}

	public long lastModified() {
		// For a jar: URL the path part still contains the scheme and the "!" separator, so it
		// names no file and the stored time is returned.
		File asFile = new File(location.getFile());
		if(asFile.exists()) {
			return asFile.lastModified();
		}
		return modified;
	}

	public String getPath() {
		return path;
	}

	public URL getLocation() {
		return location;
	}

	public void setOverriden(ResourceEntry overridden) {
		this.overridden = overridden;
	}

	public String toString() {
		return "Resource: "+path+" modified: "+new Date(modified)+
				" length: "+length+" bytes mime-type: "+type+" from: "+location;
	}

	public long length() {
		File asFile = new File(location.getFile());
		if(asFile.exists()) {
			return asFile.length();
		}
		return length;
	}

	public MimeType mimeType() {
		return type;
	}

	/**
	 * An entry is local when its path lies under the working directory and not inside a jar. With
	 * /app/ as the working directory, file:/app/web/a.js is local, but
	 * jar:file:/app/lib/x.jar!/a.js is not.
	 */
	public boolean isLocal() {
		try {
			String t = getLocation().getFile();
			String p = new File(".").getCanonicalFile().toURI().getPath();
			return (!t.contains(".jar!")) && t.startsWith(p);
		} catch (IOException e) {
			log.warn("Unexpected err", e);
			return false;
		}
	}

	public ResourceEntry getOverriden() {
		return overridden;
	}

	public InputStream getStream() {
		try {
			// Each call opens a new stream, which the caller must close; an open failure surfaces
			// as a RuntimeException.
			return new BufferedInputStream(getLocation().openStream());
		} catch (IOException e) {
			throw new RuntimeException("IOException opening: "+getLocation(),e);
		}
	}

}
