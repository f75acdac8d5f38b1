package ca.pelvirex.java.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class TextUtil {

	public static List<String> arrayToList(String[] array) {
		return new ArrayList<String>(Arrays.asList(array));
	}

	public static String toCSVString(List<String> list) {
		return String.join(", ", list);
	}

	public static String listToCSV(List<String> list) {
		return String.join(",", list);
	}

	public static String arrayToString(String[] array, String separator) {
		return String.join(separator, array);
	}

	/**
	 * Right-pads with spaces to the given width; a longer string is returned as it is.
	 */
	public static String pad(String str, int width) {
		StringBuilder result = new StringBuilder(str);
		while (result.length() < width) {
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * "HelloWorld" gives "hello-world".
	 */
	public static String makeXMLName(String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					result.append('-');
				}
				result.append(Character.toLowerCase(c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * '*' matches any run of characters, '?' one character; the glob must match the whole text.
	 */
	public static boolean globMatch(String text, String glob) {
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return text.matches(regex.toString());
	}
}
