/*
 * Runs PatchMaker's commands in child JVMs, with a temporary working directory and the JDK source
 * zip chosen by a system property. The round trip writes a fake zip holding one
 * FileInputStream.java under its module folder, extracts a .dist copy beside the working file,
 * edits the file, creates a .patch, deletes the file and applies the patch to restore it. Other
 * tests cover the default zip under java.home and the exit codes.
 */
package ca.pelvirex.java.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchMakerTest {
	/**
	 * The pristine source held in the fake zip, which the extracted .dist must match exactly.
	 */
	private static final String DIST = "class FileInputStream {\n\tvoid close() {\n\t}\n}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A Java 9+ src.zip: entries under the module folder. */
	private File srcZip(String path) throws Exception {
		File zip = new File(tmp.getRoot(), path);
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("java.base/java/io/FileInputStream.java"));
		out.write(DIST.getBytes());
		out.close();
		return zip;
	}

	private File javaFile(String content) throws Exception {
		File java = new File(tmp.getRoot(), "src/patch/java/io/FileInputStream.java");
		java.getParentFile().mkdirs();
		Files.write(java.toPath(), content.getBytes());
		return java;
	}

	private ChildJvm run(String jvmArg, String command) throws Exception {
		return ChildJvm.run(tmp.getRoot(), Arrays.asList(jvmArg), PatchMaker.class.getName(), command);
	}

	@Test
	public void extractCreateApplyRoundTrip() throws Exception {
		String srcZip = "-DsrcZip=" + srcZip("made-up.zip");
		// An empty working copy is put in place first; extract is then expected to write the
		// working file's path plus .dist.
		File java = javaFile("");
		assertEquals(0, run(srcZip, "extract").exit);
		File dist = new File(java.getPath() + ".dist");
		assertEquals(DIST, new String(Files.readAllBytes(dist.toPath())));
		// The only tab-brace is the method's closing brace, so the result is close() { then a
		// super.close(); line, then the brace.
		String edited = DIST.replace("\t}", "\t\tsuper.close();\n\t}");
		javaFile(edited);
		ChildJvm r = run(srcZip, "create");
		assertEquals(r.toString(), 0, r.exit);
		// The added line must appear in the diff with a + prefix.
		assertTrue(new String(Files.readAllBytes(new File(java.getPath() + ".patch").toPath())).contains("+\t\tsuper.close();"));
		// With the edited file gone, the check below passes only if apply rebuilds it.
		java.delete();
		r = run(srcZip, "apply");
		assertEquals(r.toString(), 0, r.exit);
		assertEquals(edited, new String(Files.readAllBytes(java.toPath())));
	}

	@Test
	public void defaultSourceIsJavaHomeLibSrcZip() throws Exception {
		File zip = srcZip("jdk/lib/src.zip");
		javaFile("");
		// java.home is set to the folder above lib, for example tmp/jdk for tmp/jdk/lib/src.zip,
		// and no srcZip is given.
		ChildJvm r = run("-Djava.home=" + zip.getParentFile().getParent(), "extract");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Using jdk source: " + zip.getCanonicalPath()));
		assertTrue(new File(tmp.getRoot(), "src/patch/java/io/FileInputStream.java.dist").isFile());
	}

	@Test
	public void exitCodes() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), PatchMaker.class.getName());
		// With no command the exit code is 255 and usage goes to stderr; an unknown command gives
		// 254.
		assertEquals(255, r.exit);
		assertTrue(r.err, r.err.startsWith("Manages jdk patches."));
		assertEquals(254, ChildJvm.run(tmp.getRoot(), PatchMaker.class.getName(), "bogus").exit);
	}
}
