package ca.pelvirex.pkg.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.pkg.launch.Launch;
import ca.pelvirex.pkg.launch.LauncherBuilder;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chain a user follows: the distbundle Ant task builds dist/app-1.0.jar, java -jar on it
 * unpacks with Extract and starts the launcher, and the launcher jar runs the app with Launch.
 */
public class DistributionBundleTest {

	/**
	 * The bundled app: writes its arguments, a property and its class path, and asks for a
	 * restart on its first run.
	 */
	public static class App {
		public static void main(String[] args) throws IOException {
			File out = new File("main.out");
			boolean first = !out.exists();
			FileWriter w = new FileWriter(out, true);
			w.write(String.join(" ", args) + " " + System.getProperty("app.prop") + " "
					+ System.getProperty("java.class.path") + "\n");
			w.close();
			System.exit(first ? Launch.EXIT_RESTART : 0);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public TemporaryFolder links = new TemporaryFolder();

	/** Writes a jar running main, holding its class and the given name, text pairs. */
	public static File jar(File f, Class<?> main, String... entries) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
		f.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
		try {
			String cn = main.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(cn));
			out.write(main.getClassLoader().getResourceAsStream(cn).readAllBytes());
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		} finally {
			out.close();
		}
		return f;
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void bundleUnpacksAndLaunches() throws Exception {
		File dir = tmp.getRoot();
		// app.jar carries an extract list of its own, as the packager's extract plugin writes it on
		// Windows, with a comment line
		jar(new File(dir, "lib/java/app.jar"), App.class, Extract.EXTRACT_LIST, "# conf\r\nconf/inner.txt\r\n",
				Extract.EXTRACT_PATH + "/conf/inner.txt", "inner");
		write(new File(dir, "lib/native/linux/amd64/x.so"), "so");
		write(new File(dir, "extra/notes.txt"), "notes");
		write(new File(dir, "build.xml"), "<project default=\"d\"><taskdef name=\"distbundle\" classname=\""
				+ DistributionBundleTask.class.getName() + "\"/><target name=\"d\"><distbundle name=\"app\" version=\"1.0\">"
				+ "<launcher main=\"" + App.class.getName() + "\" name=\"App\" run=\"true\"><arg value=\"hello\"/>"
				+ "<vmarg value=\"-Dapp.prop=fromvm\"/><classpatharg value=\"extra\"/></launcher>"
				+ "<launcher name=\"Other\"><manifest><attribute name=\"Main-Class\" value=\"" + App.class.getName()
				+ "\"/></manifest></launcher>"
				+ "<library dir=\"extra\"/><extract dir=\".\" includes=\"extra/**\"/>"
				+ "<native os=\"solaris\" arch=\"sparc\" dir=\"extra\"/>"
				+ "<manifest><attribute name=\"X-Bundle\" value=\"B1\"/></manifest></distbundle></target></project>");

		// distribution Ant task, its folder reached through a link: one jar per platform and one for all
		File link = Files.createSymbolicLink(new File(links.getRoot(), "link").toPath(), dir.toPath()).toFile();
		ChildJvm r = ChildJvm.run(dir, "org.apache.tools.ant.Main", "-f", new File(link, "build.xml").getPath());
		assertEquals(r.toString(), 0, r.exit);
		JarFile linux = new JarFile(new File(dir, "dist/app-1.0-linux-amd64.jar"));
		assertNotNull(linux.getEntry(Extract.EXTRACT_PATH + "/lib/native/linux/amd64/x.so"));
		assertEquals("B1", linux.getManifest().getMainAttributes().getValue("X-Bundle"));
		linux.close();
		assertTrue(new File(dir, "dist/app-1.0-solaris-sparc.jar").exists());

		// unpack a bundle: next to the jar, then the launcher starts and restarts App once
		r = ChildJvm.run(dir, Arrays.asList("-jar"), "dist/app-1.0.jar");
		assertEquals(r.toString(), 0, r.exit);
		File app = new File(dir, "dist/app");
		assertTrue(r.out, new File(app, "conf/inner.txt").exists());
		assertTrue(new File(app, "extra/notes.txt").exists() && new File(app, "lib/java/notes.txt").exists());
		JarFile other = new JarFile(new File(app, "Other.jar"));
		assertEquals(App.class.getName(), other.getManifest().getMainAttributes().getValue(Launch.MANIFEST_CALLED_CLASS));
		other.close();
		File out = new File(app, "main.out");
		for (int i = 0; i < 300 && (!out.exists() || Files.readAllLines(out.toPath()).size() < 2); i++) {
			Thread.sleep(100);
		}
		assertEquals(new String(Files.readAllBytes(new File(app, "App.boot.log").toPath())), 2,
				Files.readAllLines(out.toPath()).size());

		// launch an app: the launcher jar itself, with an argument of our own; the jars of another
		// architecture stay off the class path
		out.delete();
		write(new File(app, "lib/java/sparc/other.jar"), "");
		r = ChildJvm.run(dir, Arrays.asList("-jar"), "dist/app/App.jar", "mine");
		assertEquals(r.toString(), 0, r.exit);
		List<String> runs = Files.readAllLines(out.toPath());
		assertEquals(2, runs.size());
		assertTrue(runs.get(1), runs.get(1).startsWith("hello mine fromvm ")
				&& runs.get(1).contains("extra:lib/java/app.jar"));
		assertFalse(runs.get(1), runs.get(1).contains("sparc"));
	}

	@Test
	public void launcherTakesCalledClassFromFirstJarNamingOne() throws Exception {
		// a jar without a manifest gives none, the next jar with a Main-Class gives it
		LauncherBuilder b = new LauncherBuilder("x");
		JarOutputStream none = new JarOutputStream(new FileOutputStream(tmp.newFile("none.jar")));
		none.putNextEntry(new JarEntry("a.txt"));
		none.close();
		b.addFile(new File(tmp.getRoot(), "none.jar"));
		b.addFile(jar(new File(tmp.getRoot(), "app.jar"), App.class));
		assertEquals(App.class.getName(), b.getManifest().getMainAttributes().getValue(Launch.MANIFEST_CALLED_CLASS));
	}
}
