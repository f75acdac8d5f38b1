package ca.pelvirex.java.mime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finds the type of a file by its extension: first from every META-INF/mime.types on the class
 * path (lines "type ext ext ...", '#' starts a comment; the first listing of an extension wins),
 * then from the JDK's file name map.
 */
public class MimeTypeManager {

	private static final Logger log = Logger.getLogger(MimeTypeManager.class);

	private static final String MIME_TYPES = "META-INF/mime.types";

	private static Map<String, MimeType> typeByExtension;

	private static synchronized Map<String, MimeType> getTypes() {
		if(typeByExtension == null) {
			typeByExtension = new HashMap<String, MimeType>();
			try {
				Enumeration<URL> urls = MimeTypeManager.class.getClassLoader().getResources(MIME_TYPES);
				while(urls.hasMoreElements()) {
					URL url = urls.nextElement();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
						String line = in.readLine();
						while(line != null) {
							int pos = line.indexOf("#");
							if(pos > -1) {
								line = line.substring(0, pos);
							}
							String[] split = line.trim().split("\\s+");
							if(split.length > 1) {
								MimeType type = new MimeType(split[0]);
								for(int i = 1; i < split.length; i++) {
									typeByExtension.putIfAbsent(split[i].toLowerCase(), type);
								}
							}
							line = in.readLine();
						}
					} catch (IOException e) {
						log.warn("Error reading: " + url, e);
					}
				}
			} catch (IOException e) {
				log.warn("Error finding " + MIME_TYPES, e);
			}
		}
		return typeByExtension;
	}

	public static MimeType getMimeTypeFor(File file) throws CouldNotDivineMimeTypeException {
		return getMimeTypeFor(file.getName());
	}

	public static MimeType getMimeTypeFor(String fileName) throws CouldNotDivineMimeTypeException {
		// The extension is looked for in the last segment of a path only.
		String name = fileName.substring(fileName.lastIndexOf("/") + 1);
		int pos = name.lastIndexOf(".");
		if(pos > -1) {
			MimeType type = getTypes().get(name.substring(pos + 1).toLowerCase());
			if(type != null) {
				return type;
			}
		}
		String jdkType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
		if(jdkType != null) {
			return new MimeType(jdkType);
		}
		throw new CouldNotDivineMimeTypeException("Could not divine mime type of: " + fileName);
	}
}
