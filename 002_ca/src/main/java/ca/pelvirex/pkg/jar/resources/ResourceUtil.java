package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.notify.Listener;

import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ResourceUtil {

	public static class ResourceLine {
		public static final long MODIFIED_UNKNOWN = -1;
		public String path;
		public long length, modified;

		/**
		 * Maps a listing's jar prefix to the directory checked for on-disk overrides. A prefix with
		 * no override base found yet is not cached. Entries expire after 5 minutes, so override
		 * directories created later are picked up after that; at most 1000 prefixes are kept.
		 */
		private static final ConcurrentMap<Object, Object> overrideBaseByPrefix = CacheBuilder.newBuilder()
				.expireAfterWrite(5, TimeUnit.MINUTES)
				.maximumSize(1000)
				.build().asMap();

		public ResourceLine(final String path, final long length, final long modified){
			this.path = path;
			this.length= length;
			this.modified = modified;
		}

		/**
		 * Points the entry at WEB-INF/path inside the jar that holds the listing, unless an
		 * override file exists on disk. For example,
		 * "jar:file:/a/x.jar!/META-INF/etc/resource_files.list" gives the prefix
		 * "jar:file:/a/x.jar" and "jar:file:/a/x.jar!/WEB-INF/docs/a.txt".
		 */
		public ResourceEntry toEntry(final URL listFrom){
			String prefix = listFrom != null ? listFrom.toString() : "";
			if(prefix.contains(".jar!")){
				final int pos = prefix.indexOf(".jar!");
				// The +4 keeps ".jar" and drops the "!" and everything after it.
				prefix = prefix.substring(0,pos + 4);
			}
			final String urlStr = prefix + "!/WEB-INF/" + this.path;
			URL loc = listFrom;
			try {
				// If this fails, loc stays as the listing URL itself.
				loc = new URL(urlStr);
			} catch (final MalformedURLException e) {
				// Unexpected
				ResourcesPlugin.log.warn("Unexpected error.  Malformed: " + urlStr, e);
			}
			final File overrideFile = resolveOverrideFile(prefix, listFrom, urlStr);
			if(overrideFile != null && overrideFile.exists()){
				return new ResourceEntry(path, overrideFile);
			}else {
				return new ResourceEntry(path, length, modified, loc);
			}
		}

		/**
		 * Search order is the jar's own directory, then a sibling of the working directory named
		 * after the jar, then the same with "pelvirex-" in front. Paths run this search until one finds
		 * an override for the prefix. Later paths reuse that cached base.
		 */
		private File resolveOverrideFile(final String prefix, final URL listFrom, final String urlStr) {
			File overrideFile = null;
			File overrideBase = null;
			if(overrideBaseByPrefix.containsKey(prefix)){
				overrideBase = (File) overrideBaseByPrefix.get(prefix);
				if(overrideBase != null){
					final File tryFile = new File(overrideBase, path);
					if(tryFile.exists()){
						overrideFile = tryFile;
					}
				}
			}else{
				int pos = urlStr.indexOf("file:/");
				if(pos > -1){
					// The +5 keeps the leading "/", so "jar:file:/a/x.jar!/..." becomes
					// "/a/x.jar".
					String alt = urlStr.substring(pos+5);
					pos = alt.indexOf("!/");
					if(pos > -1){
						alt = alt.substring(0,pos);
						// Look for resources on the file system
						final File jarFile = new File(URI.create("file:" + alt).getPath());
						if(jarFile.exists()){

							try {
								final File tryBase = jarFile.getCanonicalFile().getParentFile();
								final File tryFile = new File(tryBase, path);
								if(tryFile.exists()){
									overrideFile = tryFile;
									overrideBase = tryBase;
								}
							} catch (final IOException e1) {
								// Ignore
							}

							if(overrideFile == null){
								// Look in a sibling directory of the working directory named after the jar
								try {
									final File pwd = new File(".").getCanonicalFile();
									// Strips the extension, so "x.jar" gives "x".
									final String jarPrefix = jarFile.getName().substring(0,jarFile.getName().lastIndexOf("."));
									File tryBase = new File(pwd.getParentFile(),jarPrefix);
									if(!tryBase.exists()){
										tryBase = new File(pwd.getParentFile(),"pelvirex-" + jarPrefix);
									}
									if(tryBase.exists()){
										final File tryFile = new File(tryBase, path);
										if(tryFile.exists()){
											overrideBase = tryBase;
											overrideFile = tryFile;
										}
									}
								} catch (final IOException e) {
									// Ignore
								}
							}
						}
					}
				}
				if(overrideBase != null){
					overrideBaseByPrefix.put(prefix,overrideBase);
				}
			}
			return overrideFile;
		}

	}

	private static final Logger log = LogManager.declareLogger();


	public static class ResourceContents{
		public List<URL> orderedURLs = new ArrayList<URL>();
		public Map<URL,List<ResourceEntry>> contentsByURL = new HashMap<URL,List<ResourceEntry>>();
		public void put(final URL jarURL, final List<ResourceEntry> contents) {
			this.orderedURLs.add(jarURL);
			this.contentsByURL.put(jarURL, contents);
		}
	}


	public static List<ResourceLine> getLinesIn(final BufferedReader in) throws IOException{
		return getLinesIn(in,null);
	}

	/**
	 * Each line is "path:length:modified", and blank lines and lines starting with "#" are skipped. A missing
	 * length or modified value stays -1, and a non-numeric value throws NumberFormatException. The
	 * startingWith filter is tested against the whole line, not just the path.
	 */
	public static List<ResourceLine> getLinesIn(final BufferedReader in, final String startingWith) throws IOException{
		final List<ResourceLine> lines = new ArrayList<ResourceLine>();
		String line = in.readLine();
		while(line != null){
			line = line.trim();
			if(!line.isEmpty() && !line.startsWith("#")){
				final String[] lineSplit = line.split(":");
				String full = line;
				if(startingWith != null && !full.startsWith(startingWith)){
					line = in.readLine();
					continue;
				}
				long modified = ResourceLine.MODIFIED_UNKNOWN,length = ResourceEntry.LENGTH_UNKNOWN;
				if(lineSplit.length >= 1){
					full = lineSplit[0];
				}
				if(lineSplit.length >= 2){
					length = Long.parseLong(lineSplit[1]);
				}
				if(lineSplit.length >= 3){
					modified = Long.parseLong(lineSplit[2]);
				}
				lines.add(new ResourceLine(full,length,modified));
			}
			line = in.readLine();
		}
		return lines;
	}

	public static List<ResourceEntry> getContents(final BufferedReader in, final URL listFrom) throws IOException {
		// A TreeMap sorts entries by path, and a repeated path keeps its last line.
		final Map<String,ResourceEntry> resByPath = new TreeMap<String,ResourceEntry>();
		for(final ResourceLine line: getLinesIn(in)){
			resByPath.put(line.path,line.toEntry(listFrom));
		}
		return new ArrayList<ResourceEntry>(resByPath.values());
	}

	public static List<ResourceEntry> getContents(final URL curr) throws IOException{
		final URLConnection conn = curr.openConnection();
		// A cached jar would give the listing as it was before the jar changed.
		conn.setUseCaches(false);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
			return getContents(in, curr);
		}
	}

	public static ResourceContents getAllContents() throws IOException{
		return getAllContents(null);
	}

	/**
	 * Reads every listing the class loader can find, in its order. A listing that fails with an
	 * I/O error is logged and skipped. With a listener, jar-backed listings are watched for
	 * changes and keyed by the jar's file URL instead of the listing URL.
	 */
	public static ResourceContents getAllContents(final Listener changeListener) {
		Enumeration<URL> resFiles;
		try {
			resFiles = getResourceContentsURLs();
		} catch (final IOException e) {
			throw new RuntimeException("Error getting resource contents urls",e);
		}
		final ResourceContents results = new ResourceContents();
		int count = 0;

		while (resFiles.hasMoreElements()) {
			final URL curr = resFiles.nextElement();

			try{
				URL jarURL = curr;

				if(changeListener != null){
					final String urlStr = curr.toString();
					if(urlStr.startsWith("jar:file:")){
						final int pos = urlStr.indexOf(".jar!");
						if(pos > -1){
							// For example, "jar:file:/a/x.jar!/META-INF/..." gives "/a/x.jar".
							final String fileName = URI.create(urlStr.substring("jar:".length(),pos + 4)).getPath();
							jarURL = new File(fileName).toURI().toURL();
							log.debug("Will watch: " + fileName + " for changes.");
							FileMonitor.createFor(changeListener, new File(fileName));
						}
					}else{
						ResourcesPlugin.log.debug("Can't monitor: " + curr + " for changes.  Unknown url.");
					}
				}

				final List<ResourceEntry> contents = getContents(curr);

				if(contents != null){
					results.put(jarURL, contents);
				}
			} catch (final IOException ioe) {
				ResourcesPlugin.log.warn("Error loading resource from: " + curr, ioe);
			}
			count++;
		}
		return results;
	}

	public static Enumeration<URL> getResourceContentsURLs() throws IOException {
		return ResourcesPlugin.class.getClassLoader().getResources("META-INF/" + ResourcesPlugin.RESOURCE_FILES_LIST);
	}
}
