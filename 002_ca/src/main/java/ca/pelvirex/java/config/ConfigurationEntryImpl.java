package ca.pelvirex.java.config;

import ca.pelvirex.java.notify.MessageBus;

/**
 * Holds the value of an entry as a String. The declaring class is the first class on the stack
 * outside the entry classes, so an entry is meant to be created in a static field initializer.
 */
public abstract class ConfigurationEntryImpl implements ConfigurationEntry
{
	private final String shortName;
	private final String description;
	private final Class<?> type;
	private final Class<?> declaringClass;
	private String value;

	public ConfigurationEntryImpl(String shortName, String defaultValue, String description, Class<?> type)
	{
		this.shortName = shortName;
		this.value = defaultValue;
		this.description = description;
		this.type = type;
		this.declaringClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
				.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(c -> !ConfigurationEntry.class.isAssignableFrom(c))
				.findFirst().orElse(ConfigurationEntryImpl.class));
		Configuration.onDeclare(this);
	}

	public String getName()
	{
		return declaringClass.getName() + "." + shortName;
	}

	public String getDisplayName()
	{
		return shortName;
	}

	public String getDescription()
	{
		return description;
	}

	public Class<?> getType()
	{
		return type;
	}

	public String getStringValue()
	{
		return value;
	}

	/**
	 * Sets the value and publishes a ConfigurationEntryChangeEvent, which persists it.
	 */
	public void setStringValue(String value)
	{
		this.value = value;
		MessageBus.publish(this, new ConfigurationEntryChangeEvent(this));
	}

	/**
	 * Gives the entry its stored value without publishing an event.
	 */
	void setOverridenValue(String value)
	{
		this.value = value;
	}

	/**
	 * Called when an entry this one depends on has changed.
	 */
	public void onDependentChange(ConfigurationEntry parent)
	{
	}
}
