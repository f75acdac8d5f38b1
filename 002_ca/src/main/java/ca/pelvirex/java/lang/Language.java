package ca.pelvirex.java.lang;

public interface Language {

	/**
	 * @return the ISO 639-1 code, the key under which Languages keeps the language.
	 */
	public String getShortName();
}
