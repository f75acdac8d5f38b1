/*
 * Checks which language Languages reports as the default, each time in a fresh child JVM. With an
 * empty working folder the child prints en. The test then writes a two-row etc/langs.csv, extracts
 * the defLang setting into etc/config/config.xml through ConfigUtil and edits it to fr. A second
 * run must log that it read 2 languages and print fr.
 */
package ca.pelvirex.java.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.config.ConfigUtil;
import ca.pelvirex.test.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The default language: English without a langs file, else the extracted defLang read from etc/langs.csv.
 */
public class LanguagesTest {

	/**
	 * Child entry point: the last line it prints is the one both runs compare against.
	 */
	public static void main(String[] args) {
		System.out.println("default: " + Languages.getDefaultLanguage().getShortName());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultLanguage() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), getClass().getName());
		assertTrue(r.toString(), r.out.endsWith("default: en\n"));

		Path etc = Files.createDirectories(tmp.getRoot().toPath().resolve("etc"));
		Files.write(etc.resolve("langs.csv"), "# iso 639-2, iso 639-1, English, French\neng,en,English,Anglais\nfra,fr,French,Francais\n".getBytes());
		r = ChildJvm.run(tmp.getRoot(), ConfigUtil.class.getName(), "--extract", "ca.pelvirex.java.lang.Languages.defLang");
		assertEquals(r.toString(), 0, r.exit);
		Path config = etc.resolve("config/config.xml");
		// Swaps the text of the extracted element, so the extract must have written en between
		// tags for the edit to take effect.
		Files.write(config, new String(Files.readAllBytes(config)).replace(">en<", ">fr<").getBytes());
		r = ChildJvm.run(tmp.getRoot(), getClass().getName());
		assertTrue(r.toString(), r.out.contains("Read 2 languages from ") && r.out.endsWith("default: fr\n"));
	}
}
