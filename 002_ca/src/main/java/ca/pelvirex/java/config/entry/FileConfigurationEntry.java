package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntryImpl;

import java.io.File;

/**
 * An entry whose value is the path of a file.
 */
public class FileConfigurationEntry extends ConfigurationEntryImpl
{
	public FileConfigurationEntry(String name, String defaultPath, String description)
	{
		super(name, defaultPath, description, File.class);
	}
}
