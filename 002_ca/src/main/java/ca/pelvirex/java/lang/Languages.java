/*
 * Keeps a shared registry of languages read from a comma-separated file, plus a default language
 * and a separate list of supported languages. The static initializer loads the file and picks the
 * default before any accessor runs. Each public static method goes through getInstance, which may
 * construct a registered subclass, and calls the matching underscore method on it, so a subclass
 * can override lookups or createLanguage. All lists and maps are static, so every instance works
 * on the same data.
 */
package ca.pelvirex.java.lang;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Register
public class Languages {
	private static final String LANGUAGE_FILE = "META-INF/langs.csv";
	private static final StringConfigurationEntry CFG_DEFAULT_LANGUAGE = new StringConfigurationEntry("defLang", "en", "Default language.  Other language is chosen if user does not have default");
	private static List<Language> supportedLanguages = new ArrayList<Language>();
	private static Map<String, Language> languageByShortName = new HashMap<String, Language>();
	private static Logger log = Logger.getLogger(Languages.class);
	private static Language defaultLanguage;
	private static Languages instance;
	static {
		URL langsURL = null;
		// The relative path is resolved against the working directory, and a file found there
		// takes precedence over the META-INF/langs.csv resource on the class path.
		File langsFile = new File("etc/langs.csv");
		if (langsFile.exists()) {
			try {
				langsURL = langsFile.toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}
		if (langsURL == null) {
			langsURL = Languages.class.getClassLoader().getResource(LANGUAGE_FILE);
		}
		if (langsURL == null) {
			log.warn("Could not find language file as file or resource: " + LANGUAGE_FILE);
		} else {
			try {
				getInstance().loadLangs(langsURL);
			} catch (IOException e) {
				log.warn("Error loading languages from: " + langsURL, e);
			}
		}
		// The configured code, "en" unless the defLang entry is changed, is looked up in the map
		// that loadLangs filled. The default is added to supportedLanguages only when this first
		// lookup succeeds; in either fallback it is set but not added to that list.
		defaultLanguage = languageByShortName.get(CFG_DEFAULT_LANGUAGE.getStringValue());
		if (defaultLanguage == null) {
			log.warn("Default language not found: " + CFG_DEFAULT_LANGUAGE.getStringValue() + " Using english");
			defaultLanguage = languageByShortName.get("en");
			if (defaultLanguage == null) {
				// Reached when neither the file nor the resource supplied an "en" entry, so a
				// default always exists after class initialization.
				defaultLanguage = getInstance().createLanguage("en", "en", "English", "Anglais");
			}
		} else {
			supportedLanguages.add(defaultLanguage);
		}
	}

	public static List<Language> getSupportedLanguages() {
		return getInstance()._getSupportedLanguages();
	}

	public List<Language> _getSupportedLanguages() {
		// Returns the shared list itself, so changes made by callers are seen by every later
		// caller.
		return supportedLanguages;
	}

	private static Languages getInstance() {
		// Registered classes are loaded again on each call, and each concrete subclass other than
		// Languages is constructed in turn, so when several are registered the last one that
		// constructs wins. Once instance is set it is kept, and the stub is only built when
		// nothing was ever constructed.
		List<Class<Languages>> langRV = ResourceValue.loadRegisteredClasses(Languages.class);
		if (!(langRV == null || langRV.isEmpty())) {
			for (Class<? extends Languages> curr : langRV) {
				if (!curr.equals(Languages.class) && !Modifier.isAbstract(curr.getModifiers()) && !Modifier.isInterface(curr.getModifiers())) {
					try {
						instance = ReflectionCache.getCache(curr).construct();
					} catch (InstantiationException e) {
						log.warn("Error creating instance of " + curr.getName(), e);
					}
				}
			}
		}
		if (instance == null) {
			log.warn("No LanguageManager found, using simple stub.");
			instance = new Languages();
		}
		return instance;
	}

	private void loadLangs(URL url) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			String line = in.readLine();
			List<Language> retVal = new ArrayList<Language>();
			int count = 0;
			while (line != null) {
				if (!(line.startsWith("#") || line.trim().length() <= 0)) {
					// iso 639-2, iso 639-1, english name, optional french name
					String[] split = line.split(",");
					// For example, the line "fra, fr, French, Français" gives iso6392 "fra",
					// iso6391 "fr", enName "French" and frName "Français"; a line with only three
					// fields leaves frName null.
					String iso6392 = split[0].trim();
					String iso6391 = split[1].trim();
					String enName = split[2].trim();
					String frName = split.length > 3 ? split[3].trim() : null;
					Language lang = createLanguage(iso6392, iso6391, enName, frName);
					// Later lines with the same short name replace earlier ones in the map, though
					// count still includes both.
					languageByShortName.put(lang.getShortName(), lang);
					count++;
				}
				line = in.readLine();
			}
			System.out.println("Read " + count + " languages from " + url);
		} finally {
			in.close();
		}
	}

	protected Language createLanguage(String iso6392, String iso6391, String engName, String frName) {
		return new LanguageImpl(iso6392, iso6391, engName, frName);
	}

	public static List<Language> getKnownLanguages() {
		return getInstance()._getKnownLanguages();
	}

	public List<Language> _getKnownLanguages() {
		// Copies the map's values, so callers can change the returned list without touching the
		// registry.
		return new ArrayList<Language>(languageByShortName.values());
	}

	public static void addSupportedLanguage(Language lang) {
		getInstance()._addSupportedLanguage(lang);
	}

	public void _addSupportedLanguage(Language lang) {
		// Duplicates are not checked, so adding the same language twice lists it twice.
		supportedLanguages.add(lang);
	}

	public static Language getLanguageByShortName(String sn) {
		return getInstance()._getLanguageByShortName(sn);
	}

	public Language _getLanguageByShortName(String sn) {
		return languageByShortName.get(sn);
	}

	public static Language getDefaultLanguage() {
		return getInstance()._getDefaultLanguage();
	}

	public Language _getDefaultLanguage() {
		return defaultLanguage;
	}
}
