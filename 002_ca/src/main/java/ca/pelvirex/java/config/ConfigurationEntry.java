package ca.pelvirex.java.config;

/**
 * A named configuration value declared by a class.
 */
public interface ConfigurationEntry
{
	/**
	 * @return the declaring class's name, a dot and the short name, e.g. ca.pelvirex.java.lang.Languages.defLang
	 */
	public String getName();

	/**
	 * @return the short name
	 */
	public String getDisplayName();

	public String getDescription();

	public Class<?> getType();
}
