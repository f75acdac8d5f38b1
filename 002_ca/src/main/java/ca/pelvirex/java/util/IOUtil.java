/*
 * Static helpers for files, streams, URLs and archives: copying and moving files and directory
 * trees, reading text from files, streams and URLs, downloading over HTTP with optional resume,
 * and zipping, unzipping and jar building. Most byte transfers funnel into the six-argument
 * copy(InputStream, OutputStream, ...), and the shorter overloads only choose which ends get
 * closed and whether a length is known. A known length wraps the output in
 * DownloadProgressWrapperStream. Text readers rebuild content line by line with "\n" endings,
 * using the platform default charset. The shared state is the cached temp directory in tmpDir,
 * which createTempDirectory builds on, registering DeleteDirThread shutdown hooks for cleanup.
 */
package ca.pelvirex.java.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IOUtil {



	/**
	 * Thread wrapper around deleteDir so a directory tree can be removed from a shutdown hook;
	 * createTempDirectory registers one per directory when deleteOnExit is set.
	 */
	public static class DeleteDirThread extends Thread {

		private final File dir;

		public DeleteDirThread(File dir) {
			this.dir = dir;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			deleteDir(dir);
		}
		
	}
	/**
	 * Parsing happens first, so a malformed string fails with MalformedURLException before any
	 * connection is opened.
	 */
	public static String getFromURL(String fromURL) throws IOException, MalformedURLException {
		return readFromURL(new URL(fromURL));
	}
	public static String readFromURL(URL fromURL) throws IOException {
		return readFromURL(fromURL, null);
	}
	/**
	 * Reads URL.  
	 * @param headers Optional headers. Can be null.
	 **/
	public static String readFromURL(URL fromURL, Map<String, String> headers) throws IOException {
		URLConnection conn = fromURL.openConnection();
		conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0");
		// Custom headers are applied after the fixed User-Agent, and setRequestProperty replaces
		// an existing value, so a "User-Agent" key in headers overrides the default.
		if (null != headers) {
			for (String key:headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
		}


		// The reader uses the platform default charset, and every line, including the last, is
		// ended with "\n", so a body "a\r\nb" comes back as "a\nb\n".
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inStr = "";
		String currStr = in.readLine();
		while (currStr != null) {
			inStr = inStr +currStr+"\n";
			currStr = in.readLine();
		}
		in.close();
		return inStr;
	}
	/**Converts a file: url to a File by stripping the "file:" prefix.*/
	public static File urlToFile(URL url) throws IOException {
		// The protocol check ignores case, and the first five characters "file:" are cut from the
		// full URL text, so file:/tmp/a.txt becomes /tmp/a.txt; any other protocol throws.
		if ("FILE".equals(url.getProtocol().toUpperCase())) {
			return new File(url.toString().substring(5));
		}
		throw new IOException("The given url is not a file:// :"+url);
	}
	/**Creates the destination's parent directories if they don't exist yet.*/
	public static void copyFile(File srcFile, File destFile) throws IOException {
		if (!destFile.getAbsoluteFile().getParentFile().exists()) {
			destFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		// The destination is opened without append, so an existing file is truncated; both file
		// streams are closed in finally even if a read or write fails.
		FileInputStream fis = new FileInputStream(srcFile);
		FileOutputStream fos = new FileOutputStream(destFile,false);

		try {
			InputStream is = new BufferedInputStream(fis);
			int read;
			byte[] buff = new byte[10*1024];
			read = is.read(buff);

			while (read > 0) {
				fos.write(buff,0,read);
				fos.flush();
				read = is.read(buff);
			}
		} finally {
			fis.close();
			fos.close();
		}
	}
	/**
	 * For a directory source the contents go into toFile's parent rather than into toFile, so
	 * copy(dir, new File(d, "x")) fills d; a plain file goes through copyFile.
	 */
	public static void copy(File fromFile, File toFile) throws FileNotFoundException, IOException {
		if (fromFile.isDirectory()) {
			copyDir(fromFile, toFile.getParentFile());
		} else {
			copyFile(fromFile, toFile);
		}
	}
	/**
	 * Recursive: the target tree mirrors aDir, creating each subdirectory on the way down, and
	 * files with the same names are overwritten by copyFile.
	 */
	public static void copyDir(File aDir, File toDir) throws IOException {
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		for (File curr:aDir.listFiles()) {
			File toFile = new File(toDir, curr.getName());
			if (curr.isDirectory()) {
				copyDir(curr, toFile);
			} else {
				copyFile(curr, toFile);
			}
		}
	}
	/**
	 * Copies to the same path with "~" appended, e.g. notes.txt to notes.txt~, replacing an older
	 * backup; returns null and does nothing when the file is absent.
	 */
	public static File backupFile(File saveFile) throws IOException {
		if (saveFile.exists()) {
			File toFile = new File(saveFile.getAbsolutePath()+"~");
			IOUtil.copyFile(saveFile, toFile);
			return toFile;
		}
		return null;
	}
	public static void moveFile(File fromFile, File toFile) throws IOException {
		// Copy then delete rather than rename; the delete result is ignored, so a failed delete
		// leaves both copies in place.
		copyFile(fromFile, toFile);
		fromFile.delete();

	}
	/**
	 * copy closes input but not the wrapper, so out.close() is what flushes the buffered bytes and
	 * closes output.
	 */
	public static void copyAndClose(InputStream input, OutputStream output) throws IOException {

		OutputStream out = new BufferedOutputStream(output);
		copy(input, out); 
		out.close(); 

	}


	/** Closes input, does not close output. 
	 * @throws IOException */
	public static long copy(InputStream input, OutputStream out) throws IOException {
		return copy(input, out, false);
	}
	/**
	 * Always closes input; closeOut decides the output.
	 */
	public static long copy(InputStream input, OutputStream out, boolean closeOut) throws IOException {
		return copy(input, out, true, closeOut);
	}
	/**
	 * A length of -1 marks it unknown, so the output is written without a progress wrapper.
	 */
	public static long copy(InputStream input, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		return copy(input, out, closeIn, closeOut, -1);
	}

	/**
	 * Known-length transfer that closes both streams.
	 */
	public static long copy(InputStream input, OutputStream out, long len) throws IOException {
		return copy(input, out, true, true, len);
	}
	/** @return the actual number of bytes copied. */
	public static long copy(InputStream input, OutputStream out, boolean closeIn, boolean closeOut, long len) throws IOException {
		return copy(input, out, closeIn, closeOut, 0, len);
	}
	/**
	 * Copies until end of stream in 10 KB chunks, flushing after each, and returns the bytes read
	 * in this call only, so a resume from 400 that receives 600 more bytes returns 600. startFrom
	 * and len only go to DownloadProgressWrapperStream, added when len is not -1 and out isn't one
	 * already; they never limit how much is read.
	 */
	public static long copy(InputStream input, OutputStream out, boolean closeIn, boolean closeOut, long startFrom, long len) throws IOException {
		InputStream in = input;
		// Because of this wrapping, closeIn closes the wrapper, which closes input as well.
		if (!(input instanceof BufferedInputStream)) {
			in = new BufferedInputStream(input);
		}

		if (!(out instanceof DownloadProgressWrapperStream)) {
			if (len != -1) {
				out = new DownloadProgressWrapperStream(out, startFrom, len);
			}
		}

		int numRead;
		byte[] buff = new byte[10*1024];
		long total = 0;
		numRead = in.read(buff);
		// read returns -1 only at end of stream; a zero-length read just loops again.
		while (numRead > -1) {
			out.write(buff,0,numRead);
			out.flush();
			total += numRead;
			numRead = in.read(buff);
		}

		if (closeIn) {
			in.close();
		}
		if (closeOut) {
			out.close();
		}
		return total;
	}

	/**
	 * Filled when the class loads; getTempDirectory refills it lazily if it is null.
	 */
	public static File tmpDir = getTempDirectory();
	/**
	 * Finds the system temp directory by creating a throwaway temp file, taking its parent and
	 * deleting the file; the result is cached in tmpDir, and an IOException becomes a
	 * RuntimeException.
	 */
	public static File getTempDirectory() {
		if (tmpDir==null) {
			try {
				File tmpFile = File.createTempFile("blarg", "blarg");
				tmpDir = tmpFile.getParentFile();
				tmpFile.delete();
			} catch (IOException e) {
				throw new RuntimeException("Error determining temporary directory", e);
			}
		}
		return tmpDir;
	}
	public static List<String> readLinesFrom(File file, int numLines) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			return readLinesFrom(reader, numLines);
		} finally {
			reader.close();
		}
	}
	/**
	 * Reads exactly numLines lines; past end of stream readLine gives null, so the list is padded
	 * with nulls, and numLines of zero or less yields an empty list.
	 */
	public static List<String> readLinesFrom(BufferedReader reader, int numLines) throws IOException {
		List<String> result = new ArrayList<String>();
		for (int i=0;i<numLines;i++) {
			result.add(reader.readLine());
		}
		return result;
	}
	/**
	 * Probes names in the temp directory until one is free: for name "work" and ext "tmp" it tries
	 * work.tmp, then work1.tmp, work2.tmp and so on, and the loop ends only by returning.
	 */
	public static File createTempDirectory(String name, String ext, boolean deleteOnExit) {
		int count = 0;
		while (true) {
			File tempDir = new File(getTempDirectory(), count == 0 ? name + "." + ext : name+count+ "." +ext);
			if (!tempDir.exists()) {
				tempDir.mkdirs();

				File result = tempDir;
				if (deleteOnExit) {
					// The hook deletes the whole tree at JVM shutdown through DeleteDirThread.
					Runtime.getRuntime().addShutdownHook(new DeleteDirThread(result));

				}
				return result;
			}
			count++;
		}
	}

	/**
	 * Appends to whatever out already holds, adding "\n" after each line.
	 */
	public static void readFromFile(File cached, StringBuffer out) throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cached)));
		try {
			String currStr = in.readLine();
			while (currStr != null) {
				out.append(currStr+"\n");
				currStr = in.readLine();
			}
		} finally {
			in.close();
		}
	}
	/**
	 * println uses the writer's own line separator; out is neither flushed nor closed here.
	 */
	public static void readFromFile(File cached, PrintWriter out) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cached)));
		try {
			String currStr = in.readLine();
			while (currStr != null) {
				out.println(currStr);
				currStr = in.readLine();
			}
		} finally {
			in.close();
		}
	}

	public static void copy(Reader src, Writer dest) throws IOException {

		copy(src, dest, true);
	}
	/**
	 * Always closes src through the BufferedReader and returns the number of chars copied;
	 * copy(Reader, Writer) passes closeOut true.
	 */
	public static int copy(Reader src, Writer dest, boolean closeOut) throws IOException {
		BufferedReader in = new BufferedReader(src);
		if (in == null) {
			return 0;
		}
		BufferedWriter out = new BufferedWriter(dest);

		int numRead;
		char[] buff = new char[10*1024];
		int total = 0;

		numRead = in.read(buff);
		while (numRead > -1) {
			out.write(buff,0,numRead);
			out.flush();
			total += numRead;
			numRead = in.read(buff);
		}
		in.close();
		// When closeOut is false the writer has already been flushed after each chunk, so no
		// buffered chars are left behind.
		if (closeOut) {
			out.close();	
		}
		return total;
	}
	/**
	 * The text gains a trailing "\n" after the last line even if the file had none.
	 */
	public static String readFromFile(File src) throws IOException {
		StringBuffer buff = new StringBuffer();
		readFromFile(src, buff);
		return buff.toString();
	}
	/**
	 * Creates missing parent directories from the canonical path, then truncates the file and
	 * writes text followed by a line separator.
	 */
	public static void write(String text, File outFile) throws IOException {

		File parentDir = outFile.getCanonicalFile().getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		PrintWriter out = new PrintWriter(new FileWriter(outFile));
		try {
			out.println(text);
			out.flush();
		} finally {
			out.close();
		}

	}
	/**Read the given stream to a string, close after done if requested*/
	public static String readFromStream(InputStream inputStream, boolean close) throws IOException {
		try {
			String read = "";
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

			String line = in.readLine();
			while (line != null) {
				read += line + "\n";
				line = in.readLine();
			}
			return read;
		} finally {
			if (close) {
				inputStream.close();
			}
		}
	}
	/**Read the given stream to a string, close after done*/
	public static String readFromStream(InputStream inputStream) throws IOException {
		return readFromStream(inputStream, true);
	}
	/**
	 * Closes out but leaves is open.
	 */
	public static void copy(InputStream is, FileOutputStream out, int len) throws IOException {
		copy(is, out, false, true, len);
	}
	/**Recursively deletes the contents of the given directory, then the dir itself.*/
	public static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		if (!dir.exists()) {
			return false;
		}

		// listFiles returns null when dir is not a directory or can't be listed, so a plain file
		// is never deleted here.
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (int i=0;i<files.length;i++) {
			File currFile = files[i];
			if (currFile.isDirectory()) {
				deleteDir(currFile);
			} else {
				currFile.delete();
			}
		}
		// Only the final delete of dir decides the result; failures on children aren't reported,
		// though a leftover child makes this delete fail.
		return dir.delete();

	}
	/** Removes the directory if empty */ 
	public static void deleteDirIfEmpty(File dir) {
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		boolean empty = true;
		// Any entry other than "." or ".." counts as content, so only a directory with no listed
		// entries is deleted, and the delete result is ignored.
		for (File file:files) {
			if (file.getName().equals(".") || file.getName().equals("..")) {
				empty = true;
				continue;
			}
			empty = false;
			break;
		}
		if (!empty) {
			return;
		}
		dir.delete();

	}

	/**
	 * Maps accented lower-case letters to a plain ASCII letter for makeFileNameSafe; upper-case
	 * forms have no entry.
	 */
	private static final Map<Character, String> ASCII_REPLACEMENTS = new HashMap<Character, String>();

	static {
		ASCII_REPLACEMENTS.put('é', "e");
		ASCII_REPLACEMENTS.put('ä', "a");
		ASCII_REPLACEMENTS.put('ö', "o");
		ASCII_REPLACEMENTS.put('ô', "o");
		ASCII_REPLACEMENTS.put('â', "a");
		ASCII_REPLACEMENTS.put('ã', "a");
		ASCII_REPLACEMENTS.put('á', "a");
		ASCII_REPLACEMENTS.put('ç', "c");
		ASCII_REPLACEMENTS.put('è', "e");
		ASCII_REPLACEMENTS.put('ê', "e");
		ASCII_REPLACEMENTS.put('ë', "e");
		ASCII_REPLACEMENTS.put('ì', "i");
		ASCII_REPLACEMENTS.put('í', "i");
		ASCII_REPLACEMENTS.put('î', "i");
		ASCII_REPLACEMENTS.put('ï', "i");
		ASCII_REPLACEMENTS.put('ñ', "n");
		ASCII_REPLACEMENTS.put('ò', "o");
		ASCII_REPLACEMENTS.put('ó', "o");
		ASCII_REPLACEMENTS.put('õ', "o");
		ASCII_REPLACEMENTS.put('ù', "u");
		ASCII_REPLACEMENTS.put('ú', "u");
		ASCII_REPLACEMENTS.put('û', "u");
		ASCII_REPLACEMENTS.put('ü', "u");
		ASCII_REPLACEMENTS.put('ř', "r");
	}
	/**
	 * Replaces path separators, colon and semicolon with "-", drops quotes, trims, then maps
	 * non-ASCII chars through ASCII_REPLACEMENTS. Example: "Café: l'été/2" becomes "Café- lété-2",
	 * then "Cafe- lete-2". Non-ASCII chars with no mapping are kept and reported on standard
	 * error.
	 */
	public static String makeFileNameSafe(String lbl) {
		lbl = new String(lbl.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"));
		lbl = lbl.replace("/", "-");
		lbl = lbl.replace("\\", "-");
		lbl = lbl.replace(":", "-");
		lbl = lbl.replace(";", "-");
		lbl = lbl.replace("\"", "");
		lbl = lbl.replace("'", "");
		lbl = lbl.trim();

		Charset charset = Charset.forName("ASCII");
		CharsetEncoder encoder = charset.newEncoder();
		StringBuilder builder = new StringBuilder(lbl.length());
		for (int i=0;i<lbl.length();i++) {
			char c = lbl.charAt(i);
			// canEncode tests each char on its own against ASCII.
			if (encoder.canEncode(c)) {
				builder.append(c);
			} else {
				if (ASCII_REPLACEMENTS.containsKey(c)) {
					builder.append(ASCII_REPLACEMENTS.get(c));
				} else {
					System.err.println("Missing ascii replacement: "+c+" (0x"+Integer.toHexString(c)+", "+(int)c+"), not replacing.");
					builder.append(c);
				}
			}
		}
		lbl = builder.toString();
		return lbl;
	}
	/**
	 * Flushes but doesn't close the PrintWriter, so outputStream stays open for the caller.
	 */
	public static void write(String read, OutputStream outputStream) {
		PrintWriter out = new PrintWriter(outputStream);
		out.println(read);
		out.flush();

	}
	/**
	 * copy closes both streams. A Content-Length that isn't a number leaves len at 0, and the
	 * known-length path is still taken.
	 */
	public static void copy(URLConnection conn, File outFile) throws IOException {
		BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
		long len = 0;
		String lenStr = conn.getHeaderField("Content-Length");
		if (lenStr != null) {
			try {
				len = Long.parseLong(lenStr);
			} catch (NumberFormatException ex) {

			}
			copy(in, out, true, true, len);
		} else {
			copy(in, out, true, true);	
		}

	}
	public static File saveToDir(URL url, File toDir) throws IOException {
		return copyToDir(url, toDir);
	}
	public static File copyToDir(URL url, File toDir) throws IOException {
		return copyToDir(url, toDir, false);
	}
	/**
	 * Only connections that are HttpURLConnection instances pass the cast; other URL types fail
	 * with ClassCastException.
	 */
	public static File copyToDir(URL url, File toDir, boolean renameIfExists) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		return copyToDir(conn, toDir, renameIfExists);
	}
	public static File copyToDir(HttpURLConnection conn, File toDir, boolean renameIfExists) throws IOException {
		// Without Content-Disposition "filename=" the name is taken from the URL path, and without
		// Content-Length the length is unknown (-1).
		String disp = conn.getHeaderField("Content-Disposition");
		int pos = disp == null ? -1 : disp.indexOf("filename=");
		String fname = pos < 0 ? conn.getURL().getPath() : disp.substring(pos+"filename=".length());
		fname = fname.replace("\"", "");
		// Only the last path element is kept, so a header value "attachment;
		// filename=\"dir/a.txt\"" ends up as a.txt inside toDir.
		fname = new File(fname).getName();

		File outFile = new File(toDir, fname);

		String lenStr = conn.getHeaderField("Content-Length");
		long len = lenStr == null ? -1 : Long.parseLong(lenStr);

		// Without renameIfExists an existing file is returned as is and nothing is downloaded.
		if (outFile.exists() && !renameIfExists) {
			return outFile;
		}
		int count = 0;
		int dotpos;
		// Inserts a counter before the last extension, so a.txt becomes a.0.txt, then a.1.txt; a
		// name without a dot becomes readme.0, readme.1.
		while (outFile.exists()) {
			dotpos = fname.lastIndexOf(".");
			outFile = new File(toDir, dotpos < 0 ? fname+"."+(count++) : fname.substring(0,dotpos)+"."+(count++)+"."+fname.substring(dotpos+1, fname.length()));
		}

		// The three-argument copy closes both streams; with len -1 no progress wrapper is added.
		copy(conn.getInputStream(), new BufferedOutputStream(new FileOutputStream(outFile)), len);
		return outFile;

	}
	public static File zipDirectory(File toZip) throws IOException {
		// Writes site.zip next to the directory site.
		return zipDirectory(toZip, new File(toZip.getParentFile(), toZip.getName()+".zip"));
	}
	/**
	 * Entries are rooted at the directory's own name, so site/a/b.txt on disk becomes entry
	 * "site/a/b.txt"; empty directories produce no entry.
	 */
	public static File zipDirectory(File toZip, File outFile) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outFile));
		try {

			File[] files = toZip.listFiles();
			for (File curr:files) {
				zipFile(zipOut, curr, toZip.getName());
			}	
		} finally {
			zipOut.flush();
			zipOut.close();	
		}
		return outFile;
	}

	/**
	 * Recurses into directories, extending the prefix. For files, copy closes the file stream but
	 * leaves zipOut open for later entries, and closeEntry runs even if the copy fails.
	 */
	private static void zipFile(ZipOutputStream zipOut, File curr, String prefix) throws IOException {
		if (curr.isDirectory()) {
			File[] files = curr.listFiles();
			for (File inDirFile:files) {
				zipFile(zipOut, inDirFile, (prefix != null ? prefix+"/" : "")+curr.getName());
			}
		} else {
			zipOut.putNextEntry(new ZipEntry((prefix != null ? prefix+"/" : "")+curr.getName()));
			try {
				IOUtil.copy(new BufferedInputStream(new FileInputStream(curr)), zipOut);
			} finally {
				zipOut.flush();
				zipOut.closeEntry();
			}
		}

	}
	/**
	 * The tree is deleted only after zipDirectory returns, so a failure while zipping leaves it in
	 * place.
	 */
	public static void zipDirectory(File workingDir, File zipFile, boolean deleteAfterZip) throws IOException {
		zipDirectory(workingDir, zipFile);
		if (deleteAfterZip) {
			deleteDir(workingDir);
		}
	}
	/**
	 * Lower-cased text after the last dot: "photo.JPG" gives "jpg", "a.tar.gz" gives "gz", "a."
	 * gives "" and a name with no dot gives null.
	 */
	public static String getFileExtension(String imageFileName) {
		int pos = imageFileName.lastIndexOf(".");
		if (pos == -1) {
			return null;
		}
		return imageFileName.substring(pos+1).toLowerCase();
	}

	/**
	 * Creates toDir if needed and names the file after the last segment of the URL path.
	 */
	public static File downloadToDir(URL fromURL, File toDir) throws IOException {
		
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		File outFile = new File(toDir, new File(fromURL.getPath()).getName());
		
		download(fromURL, outFile);
		
		return outFile;
		
	}
	public static void download(URL fromURL, File outFile) throws IOException {
		download(fromURL, outFile, null);
		
	}
	public static void download(URL fromURL, File outFile, DownloadListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) fromURL.openConnection();
		conn.addRequestProperty("user-agent", "Mozilla/5.0 (X11; Linux x86_64; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
		long len = -1;
		// Reading a header field sends the request on this first connection.
		String val = conn.getHeaderField("Content-Length");
		if (val != null) {
			len = Long.parseLong(val);
			
		}
		OutputStream out;
		long startFrom = 0l;
		// A non-empty existing file at least as long as Content-Length counts as complete, and
		// nothing is fetched. Otherwise it is appended to when the server accepts byte ranges.
		if (outFile.exists() && outFile.length() > 0) {
			if (len > 0 && len <= outFile.length()) {
				System.out.println("Already downloaded ("+outFile.length()+">="+len+")");
				return;
			}
			String rangeVal = conn.getHeaderField("Accept-Ranges");
			if (rangeVal != null && rangeVal.equals("bytes")) {
				// With Content-Length 1000 and 400 bytes on disk, a fresh connection asks for
				// "bytes=400-" and the file is opened for append, while len keeps the full length
				// 1000. Without "Accept-Ranges: bytes", startFrom stays 0 and the file is
				// overwritten from the start.
				startFrom = outFile.length();
				conn = (HttpURLConnection) fromURL.openConnection();
				conn.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
				conn.addRequestProperty("Range", "bytes="+startFrom+"-");
			}
			out = new BufferedOutputStream(new FileOutputStream(outFile,startFrom > 0));
		} else {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
		}
		// The listener gets len -1 when Content-Length is absent, and a null date when
		// Last-Modified is missing or doesn't match the pattern.
		if (listener != null) {
			out = new DownloadProgressWrapperStream(out, listener, startFrom, len);
			Date lastModified = null;
			String lmv = conn.getHeaderField("Last-Modified");
			if (lmv != null) {
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
				try {
					lastModified = format.parse(lmv);
				} catch (ParseException ex) {
					
				}
			}
			listener.onStart(fromURL, len, lastModified);
		}
		
		InputStream in = conn.getInputStream();
		// An error status reads the response body as text into the exception message, before
		// anything is copied to outFile.
		if (conn.getResponseCode() >= 400) {
			String body = IOUtil.readFromStream(in);
			throw new IOException("Error reading from: "+fromURL+" ("+conn.getResponseCode()+")  Response:\n"+body);
		}
		copy(in, out, true, true, len);
		
		
	}
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}
	/**
	 * Case-insensitive; a name without a dot never matches.
	 */
	public static boolean hasExtension(File toInspect, String extension) {
		String ext = getFileExtension(toInspect);
		if (ext != null) {
			return extension.toUpperCase().equals(ext.toUpperCase());
		}
		return false;
	}
	/** Extracts the given zip file .
	 * @return the number of files extracted. */
	public static int unzip(File zipFile) throws IOException {
		// Extracts next to the zip file.
		return unzip(zipFile, zipFile.getAbsoluteFile().getParentFile());
	}
	/**
	 * @return the number of files extracted.*/
	private static int unzip(File zipFile, File outDir) throws IOException {
		System.out.println("Extracting: "+zipFile.getAbsolutePath()+" to: "+outDir.getAbsolutePath());
		int extracted = 0;
		String outDirPath = outDir.getCanonicalPath();
		// The prefix ends with a separator so a sibling such as /out2 isn't taken as inside /out.
		String outDirPrefix = outDirPath.endsWith(File.separator) ? outDirPath : outDirPath + File.separator;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
		ZipEntry entry = zin.getNextEntry();
		while (entry != null) {
			File outFile = new File(outDir, entry.getName());
			String outFilePath = outFile.getCanonicalPath();
			// Canonical paths resolve ".." segments, so an entry "../x" under /out becomes /x and
			// is rejected before anything is written.
			if (!outFilePath.equals(outDirPath) && !outFilePath.startsWith(outDirPrefix)) {
				zin.close();
				throw new IOException("Zip entry is outside of the target directory: "+entry.getName());
			}
			(entry.isDirectory() ? outFile : outFile.getParentFile()).mkdirs();
			System.out.println("Extracting: "+entry.getName());
			// Entries ending in "/" are directories: only their folders are made, and they aren't
			// counted.
			if (!entry.getName().endsWith("/")) {
				
				// closeIn is false so the zip stream stays open for the next entry, while each
				// output file is closed.
				copy(zin, new FileOutputStream(outFile), false, true);
				extracted++;
			}
			
			entry = zin.getNextEntry();
		}
		} finally {
			zin.close();
		}
		return extracted;
	}
	/**
	 * Closes is; the whole stream is held in memory.
	 */
	public static byte[] copyToBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		copy(is, bytesOut);
		return bytesOut.toByteArray();
	}
	@Deprecated
	public static void createJar(File jarFile, Manifest mf, File fromDir) throws IOException {
		jarFile.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream jarOut = new FileOutputStream(jarFile);
		try {
		// The constructor writes the manifest first, then every regular file under fromDir is
		// added.
		JarOutputStream jos = new JarOutputStream(jarOut, mf);
		for (File curr:fromDir.listFiles()) {
			addToJar(jos, curr, fromDir);
		}
		jos.flush();
		jos.close();
		} finally {
			jarOut.flush();
			jarOut.close();
		}
		
	}
	private static void addToJar( JarOutputStream jos, File curr, File fromDir) throws IOException {
		// The entry name is the path relative to fromDir: with fromDir /p and file /p/com/A.class
		// it is "com/A.class", the +1 dropping the separator.
		String fn = curr.getAbsolutePath().substring(fromDir.getAbsolutePath().length()+1);
		if (curr.isDirectory()) {
			for (File currC:curr.listFiles()) {
				addToJar(jos, currC, fromDir);
			}
		} else {
			// Directories get no entry of their own; only their files do.
			if (curr.isFile()) {
				JarEntry je = new JarEntry(fn);
				jos.putNextEntry(je);
				InputStream currIn = new FileInputStream(curr);
				try {
					byte[] buf = new byte[512];
					int bytesRead;
					// Transfer bytes from the file to the jar file
					while ((bytesRead = currIn.read(buf)) != -1) {
						jos.write(buf, 0, bytesRead);
					}
				} finally {
					currIn.close();
				jos.flush();
				
				}
			}
		}
		
	}
	/**
	 * A file keeps its name inside extractDir; a directory's contents land directly in extractDir.
	 */
	public static File copyToDir(File splashFile, File extractDir) throws FileNotFoundException, IOException {
		File outFile = new File(extractDir, splashFile.getName());
		copy(splashFile, outFile);
		return outFile;
	}
	/**
	 * Deletes currDir when it has no entries, then checks its parent the same way, climbing until
	 * a non-empty directory. Returns true only when currDir itself was empty.
	 */
	public static boolean pruneIfEmpty(File currDir) {
		if (currDir.listFiles().length > 0) {
			return false;
		}
		File parentDir = currDir.getParentFile();
		currDir.delete();
		pruneIfEmpty(parentDir);
		return true;
	}
	
}
