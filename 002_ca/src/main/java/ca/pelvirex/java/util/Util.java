/*
 * Static helpers over the JVM's system properties.
 */
package ca.pelvirex.java.util;

import java.util.Map;
import java.util.TreeMap;

public class Util {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Prints the system properties sorted by name.
	 */
	public static void dumpSystemProperties() {
		// TreeMap orders the names; stringPropertyNames covers only entries whose key and value
		// are both Strings.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String name : System.getProperties().stringPropertyNames()) {
			sorted.put(name, System.getProperty(name));
		}
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}
}
