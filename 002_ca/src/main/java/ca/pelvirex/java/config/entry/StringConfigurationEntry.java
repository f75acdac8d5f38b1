/*
 * Entry whose value is plain text: it reports String.class as its type and starts at the given
 * default.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntryImpl;

public class StringConfigurationEntry extends ConfigurationEntryImpl
{
	public StringConfigurationEntry(String name, String defaultValue, String description)
	{
		super(name, defaultValue, description, String.class);
	}
}
