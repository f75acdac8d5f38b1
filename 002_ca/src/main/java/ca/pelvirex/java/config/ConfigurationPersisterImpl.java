/*
 * Holds stored configuration values in memory as full entry name to string and mirrors them to one
 * file, leaving the format to subclasses through load and store. init rebuilds the map from the
 * file; onChange and write change one key and then rewrite the whole file through flush.
 * setOverridenValue copies a stored value into a declared entry without publishing a change event.
 * Read and write errors are logged, never thrown.
 */
package ca.pelvirex.java.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps the stored values as full name to value. Subclasses only read and write the file.
 */
public abstract class ConfigurationPersisterImpl implements ConfigurationPersister
{
	private static final Logger log = Logger.getLogger(ConfigurationPersisterImpl.class);

	private final Properties values = new Properties();
	private final File file;

	protected ConfigurationPersisterImpl(File file)
	{
		this.file = file;
	}

	protected abstract void load(Properties into, InputStream in) throws IOException;

	protected abstract void store(Properties from, OutputStream out) throws IOException;

	public void init()
	{
		// Clearing first makes a reload drop keys no longer in the file; a missing file leaves the
		// map empty.
		values.clear();
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				load(values, in);
			}
			catch (IOException e)
			{
				log.error("Error reading configuration from: " + file, e);
			}
		}
	}

	public String getSource()
	{
		return file.getPath();
	}

	public void onChange(ConfigurationEntry entry)
	{
		// The cast means only ConfigurationEntryImpl entries may be passed; any other kind throws
		// ClassCastException.
		String value = ((ConfigurationEntryImpl) entry).getStringValue();
		// Properties cannot hold null, so a null value removes the key and later loads leave the
		// entry at its constructor value.
		if (value == null)
		{
			values.remove(entry.getName());
		}
		else
		{
			values.setProperty(entry.getName(), value);
		}
		flush();
	}

	public void write(ConfigurationEntry entry)
	{
		onChange(entry);
	}

	public void flush()
	{
		// Creating parent directories first lets the relative etc/config path be written in a
		// fresh working directory.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			store(values, out);
		}
		catch (IOException e)
		{
			log.error("Error writing configuration to: " + file, e);
		}
	}

	public void setOverridenValue(ConfigurationEntry entry)
	{
		String value = values.getProperty(entry.getName());
		// Without a stored value the entry keeps whatever value it already holds.
		if (value != null)
		{
			((ConfigurationEntryImpl) entry).setOverridenValue(value);
		}
	}

	public boolean hasOverridenValue(ConfigurationEntryImpl entry)
	{
		return values.containsKey(entry.getName());
	}
}
