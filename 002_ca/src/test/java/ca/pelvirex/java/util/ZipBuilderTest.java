/*
 * Builds a zip from an assembly folder and a linked file. A file inside the folder keeps its
 * relative path sub/a.txt, a file outside it lands at the root as b.txt, and the linked file is
 * stored under its own name. Closing with both delete flags set removes the assembly folder and
 * the linked file.
 */
package ca.pelvirex.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addFileBuildAndClose() throws Exception {
		File asm = tmp.newFolder("asm");
		File inAsm = new File(asm, "sub/a.txt");
		inAsm.getParentFile().mkdirs();
		Files.write(inAsm.toPath(), "a".getBytes());
		File outside = new File(tmp.newFolder("other"), "b.txt");
		Files.write(outside.toPath(), "b".getBytes());
		File linked = tmp.newFile("linked.txt");
		ZipBuilder zb = new ZipBuilder(asm).setDeleteAssemblyDirOnClose(true).setDeleteLinkedFilesOnClose(true);
		zb.addFile(inAsm);
		zb.addFile(outside);
		zb.linkFile(linked);
		File zip = new File(tmp.getRoot(), "out.zip");
		zb.build(zip);
		try (ZipFile z = new ZipFile(zip)) {
			// Sorted, so the entry order the builder writes does not matter.
			List<String> names = z.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
			assertEquals(Arrays.asList("b.txt", "linked.txt", "sub/a.txt"), names);
		}
		zb.close();
		assertFalse(asm.exists());
		assertFalse(linked.exists());
	}
}
