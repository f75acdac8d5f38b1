package ca.pelvirex.java.config;

/**
 * Stores the values of entries and gives them back to declared entries.
 */
public interface ConfigurationPersister
{
	public void init();

	public String getSource();

	/**
	 * Stores the entry's value and writes the source.
	 */
	public void onChange(ConfigurationEntry entry);

	/**
	 * Stores the entry's value and writes the source, so that the entry may be edited there.
	 */
	public void write(ConfigurationEntry entry);

	public void flush();

	/**
	 * Gives a declared entry its stored value, if there is one, publishing no event.
	 */
	public void setOverridenValue(ConfigurationEntry entry);
}
