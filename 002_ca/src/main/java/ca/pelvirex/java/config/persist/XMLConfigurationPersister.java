/*
 * Reads and writes the persister's file in the Properties XML format, so keys and values come back
 * exactly as they were saved.
 */
package ca.pelvirex.java.config.persist;

import ca.pelvirex.java.config.ConfigurationPersisterImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The default persister: etc/config/config.xml under the working directory.
 */
public class XMLConfigurationPersister extends ConfigurationPersisterImpl
{
	public XMLConfigurationPersister()
	{
		super(new File("etc/config/config.xml"));
	}

	@Override
	protected void load(Properties into, InputStream in) throws IOException
	{
		// loadFromXML closes the stream itself; the close by the caller's try-with-resources that
		// follows then has no further effect.
		into.loadFromXML(in);
	}

	@Override
	protected void store(Properties from, OutputStream out) throws IOException
	{
		from.storeToXML(out, "Configuration");
	}
}
