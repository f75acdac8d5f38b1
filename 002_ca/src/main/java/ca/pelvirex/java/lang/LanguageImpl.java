/*
 * Immutable language value holding four strings fixed in the constructor; getShortName answers
 * with the iso6391 argument.
 */
package ca.pelvirex.java.lang;

public class LanguageImpl implements Language {
	private final String iso6392;
	private final String iso6391;
	private final String englishName;
	private final String frenchName;

	public LanguageImpl(String iso6392, String iso6391, String englishName, String frenchName) {
		this.iso6392 = iso6392;
		this.iso6391 = iso6391;
		this.englishName = englishName;
		this.frenchName = frenchName;
	}

	@Override
	public String getShortName() {
		return iso6391;
	}
}
