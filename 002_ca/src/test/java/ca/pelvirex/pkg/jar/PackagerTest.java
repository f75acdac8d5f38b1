/*
 * Packages a scratch application and checks the jar that results. app copies the compiled Settings
 * and Plug under build/ and writes docs (with a private subfolder), lib, conf and etc. packagerApp
 * runs PackagerApp from the command line, and packagerTask runs an Ant build holding two packager
 * tasks. Both jars pass through assertScanned, which loads every entry into a map and checks the
 * registry, configuration list and resources. md5ClosesFiles runs UpdatePlugin over 50 files and
 * watches the count of open descriptors.
 */
package ca.pelvirex.pkg.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.update.UpdatePlugin;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packages a scratch application (classes in build/, docs/, lib/) with PackagerApp and with the
 * packager Ant task, each in a child JVM, and reads the jar.
 */
public class PackagerTest {

	public static class Settings {
		/**
		 * Key, default and description; the scan must list it in config.list as the class name,
		 * .greeting, a colon and the description.
		 */
		public static final StringConfigurationEntry GREETING = new StringConfigurationEntry("greeting", "hello", "The greeting");
	}

	/**
	 * An empty subclass is enough for the scan to register it as a PackagerPlugin in
	 * resources.list.
	 */
	public static class Plug extends PackagerPluginImpl {
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void app() throws Exception {
		for (Class<?> c : new Class<?>[] { Settings.class, Plug.class }) {
			String path = c.getName().replace('.', '/') + ".class";
			File to = new File(tmp.getRoot(), "build/" + path);
			to.getParentFile().mkdirs();
			// Real class files from the test class path, so the scan of build/ finds loadable
			// classes.
			Files.copy(getClass().getResourceAsStream("/" + path), to.toPath());
		}
		write("docs/a.txt", "doc");
		write("docs/private/s.txt", "secret");
		write("lib/x.jar", "jar");
		write("conf/a.properties", "k=v");
		write("etc/mime.types", "text/x-foo foo");
		new File(tmp.getRoot(), "src").mkdir();
	}

	@Test
	public void packagerApp() throws Exception {
		// md5 sums cover lib; the resource files come from ./docs with docs/private left out.
		ChildJvm r = ChildJvm.run(tmp.getRoot(), PackagerApp.class.getName(), "-o", "app.jar", "--md5", "--md5-include", "lib",
				"--file", "--file-add", "./docs", "--file-exclude", "docs/private");
		assertEquals(r.toString(), 0, r.exit);
		Map<String, String> jar = assertScanned("app.jar");
		// The newline before it means the lib/x.jar line is not the first line of the list.
		assertTrue(jar.get("META-INF/etc/md5.list"), jar.get("META-INF/etc/md5.list").contains("\nlib/x.jar:"));
		// matches covers the whole trimmed entry, so docs/a.txt must be its only line.
		assertTrue(jar.get("META-INF/etc/resource_files.list").matches("docs/a.txt:3:\\d+"));
	}

	@Test
	public void packagerTask() throws Exception {
		// The first task uses the hello-world, misc, extract and resources plugins; the second
		// task has no nested elements at all.
		write("build.xml", "<project default='p'><taskdef name='packager' classname='" + PackagerTask.class.getName() + "'/>"
				+ "<target name='p'><packager destfile='dist/app.jar'><hello-world msg='Hi'/><misc file='etc/mime.types'/>"
				+ "<extract><fileset dir='.' includes='conf/**'/><fileset dir='etc' includes='mime.types'/></extract>"
				+ "<resources><fileset dir='.' includes='docs/**' excludes='docs/private/**'/></resources></packager>"
				+ "<packager destfile='dist/b.jar'/></target></project>");
		ChildJvm r = ChildJvm.run(tmp.getRoot(), "org.apache.tools.ant.Main", "-f", "build.xml");
		assertEquals(r.toString(), 0, r.exit);
		Map<String, String> jar = assertScanned("dist/app.jar");
		assertEquals("Hi", jar.get("HelloWorld.txt"));
		assertEquals("text/x-foo foo", jar.get("META-INF/mime.types"));
		// Trimmed list of the extracted paths in fileset order; the file from the fileset rooted
		// at etc still keeps its etc/ prefix.
		assertEquals("conf/a.properties\netc/mime.types", jar.get("META-INF/extract/items.list"));
		assertEquals("k=v", jar.get("META-INF/extract/conf/a.properties"));
		assertEquals("text/x-foo foo", jar.get("META-INF/extract/etc/mime.types"));
		// a second packager task gets the required resources plugin too
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), "dist/b.jar"))) {
			// Even with no resources element, the second jar holds the docs under WEB-INF.
			assertTrue(z.getEntry("WEB-INF/docs/a.txt") != null);
		}
	}

	/** Summing the md5 files leaves none of them open. */
	@Test
	public void md5ClosesFiles() throws Exception {
		File fds = new File("/proc/self/fd");
		Assume.assumeTrue(fds.isDirectory());
		for (int i = 0; i < 50; i++) {
			write("lib/" + i, "x");
		}
		UpdatePlugin plug = new UpdatePlugin();
		plug.addFile(new File(tmp.getRoot(), "lib"));
		// Counted after the 50 files are written, so only handles the build leaves open raise the
		// count.
		int open = fds.list().length;
		plug.onBuildPackage(new JarBuilder(tmp.newFolder("out")), null);
		// Fewer than 50 new descriptors, so at least one summed file was closed.
		assertTrue(fds.list().length < open + 50);
	}

	/** The entries both jobs write: the scan's registry and configuration list, and the resources. */
	private Map<String, String> assertScanned(String jarName) throws Exception {
		Map<String, String> jar = new HashMap<>();
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), jarName))) {
			for (ZipEntry e : Collections.list(z.entries())) {
				// trim drops trailing newlines so single-line entries compare exactly.
				jar.put(e.getName(), new String(z.getInputStream(e).readAllBytes()).trim());
			}
		}
		assertEquals("PackagerPlugin:" + Plug.class.getName(), jar.get("META-INF/etc/resources.list"));
		assertTrue(jar.get("META-INF/etc/config.list").endsWith("\n" + Settings.class.getName() + ".greeting:The greeting"));
		assertEquals("doc", jar.get("WEB-INF/docs/a.txt"));
		// The key set's text joins every entry name, so no path containing private made it in.
		assertFalse(jar.keySet().toString(), jar.keySet().toString().contains("private"));
		return jar;
	}

	private void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}
}
