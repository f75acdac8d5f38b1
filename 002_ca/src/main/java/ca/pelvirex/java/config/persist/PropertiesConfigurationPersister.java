/*
 * Reads and writes the persister's file in the Properties text format, one escaped key=value per
 * line, with a comment and timestamp header on each save.
 */
package ca.pelvirex.java.config.persist;

import ca.pelvirex.java.config.ConfigurationPersisterImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the configuration in etc/config/config.properties under the working directory.
 */
public class PropertiesConfigurationPersister extends ConfigurationPersisterImpl
{
	public PropertiesConfigurationPersister()
	{
		super(new File("etc/config/config.properties"));
	}

	@Override
	protected void load(Properties into, InputStream in) throws IOException
	{
		into.load(in);
	}

	@Override
	protected void store(Properties from, OutputStream out) throws IOException
	{
		// The header is written as a comment line, which load skips, so it never becomes an entry.
		from.store(out, "Configuration");
	}
}
