/*
 * packageApp copies the compiled App and Bye classes into a build folder once for the class,
 * packages them with PackagerApp into app.jar, and every later child JVM gets that jar appended to
 * its boot class path. The tests then run ConfigUtil, ConfigApp, a reflective probe of
 * ConfigurationScanHandler and App itself, each in a fresh temporary folder, checking listing,
 * search, prefix and extract output, and that an extracted and edited config file, in XML or
 * properties form, changes what App prints.
 */
package ca.pelvirex.java.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.pkg.jar.PackagerApp;
import ca.pelvirex.pkg.jar.scanner.ConfigurationScanHandler;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigUtil and ConfigApp over an app jar packaged by PackagerApp from App, in child JVMs in
 * temporary folders.
 */
public class ConfigTest {

	public static class App {
		static final StringConfigurationEntry GREETING = new StringConfigurationEntry("greeting", "Hello", "Greeting word shown to users");
		/**
		 * NAME has no description, which --list prints as null.
		 */
		static final StringConfigurationEntry NAME = new StringConfigurationEntry("name", "World", null);

		public static void main(String[] args) {
			// A value set here must reach the config file, as extractEditAndStart checks.
			if (args.length > 0) {
				NAME.setStringValue(args[0]);
			}
			System.out.println(GREETING.getStringValue() + " " + NAME.getStringValue());
		}
	}

	/** Declares an entry with the same short name as App's. */
	public static class Bye {
		/**
		 * Sharing App's short name, this entry is told apart only by its class-qualified name.
		 */
		static final StringConfigurationEntry NAME = new StringConfigurationEntry("name", "Bye", "Farewell name");
	}

	/** Prints the names of the listed entries. */
	public static class Names {
		public static void main(String[] args) throws Exception {
			// Invoked on null, so the method is static; setAccessible allows a non-public one.
			Method m = ConfigurationScanHandler.class.getDeclaredMethod("getEntryNames");
			m.setAccessible(true);
			System.out.println(m.invoke(null));
		}
	}

	private static final String APP = App.class.getName();
	private static final String BYE = Bye.class.getName();

	@ClassRule
	public static TemporaryFolder pkg = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** ChildJvm sets -cp, so the app jar goes on the boot class path, where its config.list is still found. */
	private static List<String> appJar;

	@BeforeClass
	public static void packageApp() throws Exception {
		for (String name : new String[] {APP, BYE}) {
			// Only App and Bye are packaged, so the listings hold their three entries and no
			// others.
			String cls = name.replace('.', '/') + ".class";
			Path build = pkg.getRoot().toPath().resolve("build").resolve(cls);
			Files.createDirectories(build.getParent());
			// Reads target/test-classes relative to the working directory, so the tests must run
			// from the module root.
			Files.copy(new File("target/test-classes", cls).toPath(), build);
		}
		File jar = new File(pkg.getRoot(), "app.jar");
		ChildJvm r = ChildJvm.run(pkg.getRoot(), PackagerApp.class.getName(), "-o", jar.getPath());
		assertEquals(r.toString(), 0, r.exit);
		// Stored statically so every test's run helper passes the same boot class path entry.
		appJar = Collections.singletonList("-Xbootclasspath/a:" + jar);
	}

	private ChildJvm run(String main, String... args) throws Exception {
		return ChildJvm.run(tmp.getRoot(), appJar, main, args);
	}

	@Test
	public void configUtil() throws Exception {
		String main = ConfigUtil.class.getName();
		ChildJvm r = run(main);
		assertEquals(r.toString(), 0, r.exit);
		// With no argument ConfigUtil prints a message and its usage but still exits 0.
		assertTrue(r.out, r.out.contains("Expected an argument\nManages Configuration\n"));

		r = run(main, "--list");
		// App and Bye names have the same length, so padding to .greeting gives both .name lines
		// four spaces.
		assertTrue(r.out, r.out.contains(APP + ".greeting: Greeting word shown to users\n" + APP + ".name    : null\n"
				+ BYE + ".name    : Farewell name\n"));

		// WORD matches the description "Greeting word" case-insensitively; App.name, with no
		// description, is left out.
		r = run(main, "--search", "WORD");
		assertTrue(r.out, r.out.contains(APP + ".greeting: Greeting word"));
		assertTrue(r.out, !r.out.contains(APP + ".name"));

		r = run(main, "--extract", APP + ".nothing");
		// Exit 255 is -1 seen as an unsigned byte.
		assertEquals(255, r.exit);
		assertTrue(r.err, r.err.contains("NoSuchEntryException: No entry with name: " + APP + ".nothing"));
	}

	@Test
	public void configApp() throws Exception {
		String main = ConfigApp.class.getName();
		ChildJvm r = run(main);
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Classes with configuration entries: \n\t" + APP + "\n"));

		r = run(main, "--prefix", APP + ".n");
		// The prefix App.n selects App.name, listed with its type.
		assertTrue(r.out, r.out.contains("Entries within: " + APP + ".n\n\t" + APP + ".name (java.lang.String)\n"));

		r = run(main, "--search", "zzz");
		assertTrue(r.out, r.out.contains("Entries with term: zzz\n\tNo matches found.\n"));

		r = run(main, "--extract", APP + ".g");
		assertEquals(r.toString(), 0, r.exit);
		// A prefix matching one entry extracts that entry, App.greeting here, into
		// etc/config/config.xml.
		assertTrue(r.out, r.out.contains("Extracted " + APP + ".greeting to: etc/config/config.xml\n"));
		assertTrue(new File(tmp.getRoot(), "etc/config/config.xml").isFile());
	}

	@Test
	public void entryNames() throws Exception {
		ChildJvm r = run(Names.class.getName());
		// Exact output fixes both the set and the order of the names.
		assertEquals(r.toString(), "[" + APP + ".greeting, " + APP + ".name, " + BYE + ".name]\n", r.out);
	}

	@Test
	public void extractedValueTakesEffect() throws Exception {
		extractEditAndStart(Collections.<String>emptyList(), "etc/config/config.xml");
		// This system property switches the persister, so the same flow runs against
		// config.properties.
		extractEditAndStart(Collections.singletonList("-D" + Configuration.class.getName()
				+ ".persisterClass=ca.pelvirex.java.config.persist.PropertiesConfigurationPersister"), "etc/config/config.properties");
	}

	private void extractEditAndStart(List<String> jvmArgs, String source) throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), jvmArgs, ConfigUtil.class.getName(), "--extract", APP + ".name");
		assertTrue(r.out, r.out.contains("Extracted entry to: " + source + "\n"));
		Path file = tmp.getRoot().toPath().resolve(source);
		// Replacing the default World with Moon must change what App prints on its next start.
		Files.write(file, new String(Files.readAllBytes(file)).replace("World", "Moon").getBytes());
		r = ChildJvm.run(tmp.getRoot(), jvmArgs, APP);
		assertEquals(r.toString(), "Hello Moon\n", r.out);
		// a value set at run time is persisted through the MessageBus
		r = ChildJvm.run(tmp.getRoot(), jvmArgs, APP, "Mars");
		assertEquals(r.toString(), "Hello Mars\n", r.out);
		assertTrue(new String(Files.readAllBytes(file)).contains("Mars"));
	}
}
