/*
 * Manages patched copies of jdk java.io sources in src/patch/java/io through three commands,
 * picked by the first argument. extract copies the original of each X.java from the jdk's src.zip
 * to X.java.dist. create writes the unified diff from X.java.dist to X.java as X.java.patch, and
 * apply rebuilds X.java from X.java.dist and X.java.patch. Both other commands therefore need the
 * .dist files, and only apply overwrites X.java.
 */
package ca.pelvirex.java.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.PatchFailedException;

/**
 * Command-line tool for jdk source patches: extract, create and apply them as unified diffs.
 */
public class PatchMaker {
	private static File srcZipFile;

	public static void main(String[] args) {
		// Exit codes are -1 for no argument, -2 for an unknown one and -3 for any exception thrown
		// by a command.
		if (args.length == 0) {
			showHelp();
			System.exit(-1);
		}
		try {
			if (args[0].equals("extract")) {
				doExtract();
			} else if (args[0].equals("create")) {
				doCreate();
			} else if (args[0].equals("apply")) {
				doApply();
			} else {
				System.err.println("Invalid argument: " + args[0]);
				showHelp();
				System.exit(-2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-3);
		}
	}

	private static void showHelp() {
		System.err.println("Manages jdk patches.  Expects an argument:");
		System.err.println("  extract: create src/patch/java/io/X.java.dist for each src/patch/java/io/X.java from jdk source");
		System.err.println("  create:  create src/patch/java/io/X.java.patch for each src/patch/java/io/X.java against src/patch/java/io/X.java.dist");
		System.err.println("  apply:   create src/patch/java/io/X.java from each src/patch/java/io/X.java.patch against src/patch/java/io/X.java.dist");
	}

	private static void doApply() throws IOException, PatchFailedException {
		File javaIODir = new File("src/patch/java/io");
		// If the directory is absent, listFiles returns null and the loop throws, which main
		// reports with exit code -3.
		for (File curr: javaIODir.listFiles()) {
			if (curr.getName().endsWith(".java.patch")) {
				// Drops the six characters of '.patch', so File.java.patch becomes File.java,
				// whose original is File.java.dist.
				File toFile = new File(javaIODir, curr.getName().substring(0, curr.getName().length() - 6));
				List<String> dist = Files.readAllLines(new File(javaIODir, toFile.getName() + ".dist").toPath());
				// Applies the parsed hunks to the .dist lines and replaces the .java file with the
				// result; a hunk that does not match throws PatchFailedException.
				Files.write(toFile.toPath(), DiffUtils.patch(dist, UnifiedDiffUtils.parseUnifiedDiff(Files.readAllLines(curr.toPath()))));
				System.out.println("Applied: src/patch/java/io/" + curr.getName() + " to: src/patch/java/io/" + toFile.getName());
			}
		}
	}

	private static void doCreate() throws IOException {
		File javaIODir = new File("src/patch/java/io");
		for (File curr: javaIODir.listFiles()) {
			if (curr.getName().endsWith(".java")) {
				File distFile = new File(javaIODir, curr.getName() + ".dist");
				File toFile = new File(javaIODir, curr.getName() + ".patch");
				// Each .java file needs its .dist file; a missing one throws and stops the run
				// before the remaining files.
				List<String> dist = Files.readAllLines(distFile.toPath());
				// Diffs the original against the edited file with three lines of context,
				// labelling the two sides by file name.
				List<String> diff = UnifiedDiffUtils.generateUnifiedDiff(distFile.getName(), curr.getName(), dist, DiffUtils.diff(dist, Files.readAllLines(curr.toPath())), 3);
				Files.write(toFile.toPath(), diff);
				System.out.println("Created: src/patch/java/io/" + toFile.getName());
			}
		}
	}

	private static void doExtract() throws IOException {
		discoverSrcZip();
		File srcDir = new File("src/patch");
		// Offset past "src/patch" plus its separator, so substring gives "java/io/X.java",
		// matching entry names inside src.zip (after the module folder on Java 9 and later).
		int fromIdx = srcDir.getAbsolutePath().length()+1;
		File javaIODir = new File(srcDir, "java/io");
		for (File curr: javaIODir.listFiles()) {
			String name = curr.getAbsolutePath().substring(fromIdx);
			if (name.endsWith(".java")) { 
				File toFile = new File(curr.getParentFile(), curr.getName() + ".dist");
				if (extract(name, toFile)) {
					System.out.println("Extracted: " + name + " to: src/patch/" + toFile.getAbsolutePath().substring(fromIdx));
				} else {
					System.err.println("Could not find: " + name + " in: " + srcZipFile.getAbsolutePath());
				}
			}
		}
	}

	private static boolean extract(String name, File toFile) throws IOException {
		// The zip is opened and scanned from the start for every requested file, and closed on
		// each return.
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(srcZipFile));
		try {
			for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
				// Java 9 and later put the module folder first, e.g. java.base/java/io/X.java.
				String en = entry.getName();
				// With no slash, indexOf gives -1 and substring(0) is the whole name; with one,
				// java.base/java/io/File.java becomes java/io/File.java.
				if (en.equals(name) || en.substring(en.indexOf('/') + 1).equals(name)) {
					copy(zipIn, toFile);
					return true;
				}
			}
		} finally {
			zipIn.close();
		}
		return false;
	}

	private static void copy(ZipInputStream zipIn, File toFile) throws IOException {
		FileOutputStream out = new FileOutputStream(toFile);
		try {
			byte[] buf = new byte[512];
			// ZipInputStream returns -1 at the end of the current entry, so only the matched file
			// is copied.
			for (int read = zipIn.read(buf); read > 0; read = zipIn.read(buf)) {
				out.write(buf, 0, read);
				out.flush();
			}
		} finally {
			out.flush();
			out.close();
		}
	}

	private static void discoverSrcZip() throws IOException {
		String defSrcZip = null;
		// The default is src.zip in the parent of java.home, else (Java 9 and later) in java.home/lib.
		File defZipFile = new File(new File(System.getProperty("java.home")), "../src.zip").getCanonicalFile();
		if (!defZipFile.exists()) {
			defZipFile = new File(new File(System.getProperty("java.home")), "lib/src.zip").getCanonicalFile();
		}
		if (defZipFile.exists()) {
			defSrcZip = defZipFile.getAbsolutePath();
		}
		// -DsrcZip overrides the default; if neither is available the run exits with -1.
		String srcZipStr = System.getProperty("srcZip", defSrcZip);
		if (srcZipStr == null) {
			// defZipFile now holds the lib/src.zip path, because the first guess was replaced when
			// it did not exist.
			System.err.println("The jdk source zip file was not found\nat: " + defZipFile.getAbsolutePath() + "\nor by -DsrcZip=[/path/to/src.zip]");
			System.exit(-1);
		}
		srcZipFile = new File(srcZipStr);
		System.out.println("Using jdk source: " + srcZipFile.getAbsolutePath());
		if (System.getProperty("srcZip") == null) {
			System.out.println("Override location with -DsrcZip=[/path/to/src.zip]");
		}
	}
}
