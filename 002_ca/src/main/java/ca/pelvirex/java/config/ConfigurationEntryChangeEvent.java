package ca.pelvirex.java.config;

import ca.pelvirex.java.notify.event.Event;

/**
 * Published on the MessageBus when an entry's value is set.
 */
public class ConfigurationEntryChangeEvent extends Event
{
	public final ConfigurationEntry changed;

	public ConfigurationEntryChangeEvent(ConfigurationEntry changed)
	{
		this.changed = changed;
	}
}
