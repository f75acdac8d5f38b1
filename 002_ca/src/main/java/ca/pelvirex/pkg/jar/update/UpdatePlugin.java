/*
 * Writes a list of md5 sums for chosen files and directories into the package being assembled.
 * Entries are queued through addFile or addFiles, and exclude patterns through addExcludes, before
 * onBuildPackage runs. It then walks each entry, recursing into directories, and writes one line
 * per kept file with its relative path, last-modified time and md5 hex digest.
 */
package ca.pelvirex.pkg.jar.update;

import org.apache.commons.codec.digest.DigestUtils;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdatePlugin extends PackagerPluginImpl {

	/**
	 * Holds one entry's relative path, modification time, md5 digest and a URL.
	 */
	public static class MD5Info {
		public final long modified;

		public final String md5;

		public final URL url;

		public final String path;

		public MD5Info(String path, long mod, String md5, URL url) {
			this.path = path;
			this.modified = mod;
			this.md5 = md5;
			this.url = url;
		}
	}

	static private final Logger log = Logger.getLogger(UpdatePlugin.class);

	private final List<File> files = new ArrayList<File>();

	private final List<String> excluding = new ArrayList<String>();

	private final String outPath = "etc/md5.list";
	

	public UpdatePlugin() {
	}

	public void addFile(File toCalc) {
		files.add(toCalc);
	}

	@Override
	public void onBuildPackage(JarBuilder buildingTo, Packager packager) throws Exception {
		// With nothing queued, no list file is created at all.
		if (files.isEmpty()) {
			return;
		}
		// The list is written to <assembly dir>/META-INF/etc/md5.list, and mkdirs first creates
		// any missing parent directories.
		File outFile = new File(buildingTo.getAssemblyDir(), "META-INF/"
				+ outPath); outFile.getParentFile().mkdirs(); PrintWriter out = new PrintWriter(new
				  BufferedWriter(new FileWriter(outFile)));
		// Top-level entries are skipped only on an exact name match with an exclude, not a glob
		// match. Each kept entry starts with an empty path prefix.
		try { out.println("# MD5 Sums, Example Works, <builds@maker.example>"); for (File
				curr : files) { boolean excluded = false; for (String
				exclude : excluding) { if
				(curr.getName().equals(exclude)) { excluded = true; } } if
				(!excluded) { calcDigest(curr, out, ""); } } } finally {
				out.flush(); out.close(); }}
	 
	private void calcDigest(File currFile, PrintWriter out, String path) throws IOException {
		if (currFile.isDirectory()) {
			File[] files = currFile.listFiles();
			for (File next : files) {
				// Directory names build up in the prefix, so an include dir lib that holds
				// sub/a.jar yields the path lib/sub/a.jar.
				String tpath = path + currFile.getName() + "/";
				if (!excluded(next, tpath)) {
					calcDigest(next, out, tpath);
				}
			}
		} else {
			String tpath = path + currFile.getName();
			if (!excluded(currFile, tpath)) {
				try {
					System.out.print("Calculating md5 of: "
							+ currFile.getAbsolutePath() + "... ");
					System.out.flush();
					String md5;
					try (BufferedInputStream in = new BufferedInputStream(
							new FileInputStream(currFile))) {
						md5 = DigestUtils.md5Hex(in);
					}
					System.out.println(md5);
					// Line format is path:lastModified:md5, e.g. lib/a.jar:<millis>:<32 hex
					// chars>.
					out.println(tpath + ":" + currFile.lastModified() + ":"
							+ md5);
				} catch (IOException e) {
					// The exception is rewrapped so the failing file's absolute path appears in
					// the message.
					throw new IOException("Unexpected IOException on: "
							+ currFile.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Returns true if any exclude glob matches the bare file name, or the given path with the name
	 * appended. The first match wins and is logged at debug level.
	 */
	private boolean excluded(File currFile, String path) {
		for (String exclude : excluding) {
			if (TextUtil.globMatch(currFile.getName(), exclude)) {
				log.debug("Excluded: " + currFile.getName() + " by exclude: "
						+ exclude);
				return true;
			}
			if (TextUtil.globMatch(path + currFile.getName(), exclude)) {
				log.debug("Excluded: " + path + " by exclude: " + exclude);
				return true;
			}
		}
		return false;
	}

	public void addFiles(List<File> fileValues) {
		files.addAll(fileValues);
	}

	public void addExcludes(String[] strings) {
		for (String curr : strings) {
			excluding.add(curr);
		}
	}

}
