/*
 * Static registry of configuration entries together with the persister that stores their values.
 * Class loading picks and initialises a persister, then subscribes a listener that forwards each
 * ConfigurationEntryChangeEvent to it and to the entries registered as dependents of the changed
 * one. The root-directory entry is declared last. Entries join entryByName through onDeclare, and
 * getEntry loads the declaring class on a lookup miss so that its entries can register. Static
 * blocks run in textual order, so any field a later block uses must be declared above it.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.persist.PropertiesConfigurationPersister;
import ca.pelvirex.java.config.persist.XMLConfigurationPersister;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.pkg.jar.scanner.ConfigurationScanHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class opens and maintains links to configuration locations
 * 
 *
 */
public class Configuration {
	
	private static final Logger log = Logger.getLogger(Configuration.class);
	
	/**
	 * The TreeMap keeps entries ordered by entry.getName(), which getEntry expects in the form
	 * declaringClassName.shortName.
	 */
	private static Map<String, ConfigurationEntry> entryByName = new TreeMap<>();
	
	/**
	 * These are two views of one relation: xDependsOnY maps each child to its single parent, and
	 * yIsDependentOfX maps a parent to all its children. addDependancy keeps the two in step.
	 */
	private static Map<ConfigurationEntry, ConfigurationEntry> xDependsOnY = new HashMap<>();
	private static Map<ConfigurationEntry, List<ConfigurationEntry>> yIsDependentOfX = new HashMap<>();
	
	/**
	 * A list of classes which contain ConfigurationEntries
	 * @return the names of the classes declaring entries
	 */
	public static List<String> getClassesWithEntries()
	{
		return ConfigurationScanHandler.getClassesWithEntries();
	}

	/**
	 * The system property "ca.pelvirex.java.config.Configuration.persisterClass" can choose the
	 * persister class, and the block below falls back to the XML persister when the property is
	 * unset.
	 */
	private static String PERSISTER_CLASS = System.getProperty(Configuration.class.getName() + ".persisterClass");
	static
	{
		if (PERSISTER_CLASS == null)
		{
			PERSISTER_CLASS = XMLConfigurationPersister.class.getName();
		}
	}
	private static ConfigurationPersister persister = null;
	static
	{
		Class<?> pclass;
		try
		{
			// An unknown class name falls back to the properties persister instead of failing
			// class initialisation.
			pclass = Class.forName(PERSISTER_CLASS);
		}
		catch (ClassNotFoundException e)
		{
			pclass = PropertiesConfigurationPersister.class;
		}
		
		try
		{
			// If construction throws InstantiationException, the error is logged and the
			// properties persister is used instead.
			persister = (ConfigurationPersister) ReflectionCache.getCache(pclass).construct();
		}
		catch (InstantiationException e)
		{
			log.error("Error instantiating persister: " + pclass + ".  Using properties persister.", e);
			persister = new PropertiesConfigurationPersister();
		}
		
		// init runs before the listener is subscribed below, so change events are forwarded only
		// to an initialised persister.
		persister.init();
		
		log.info("Using configuration persister: " + persister.getClass().getName() + " at source: " + persister.getSource());
		
		/* Create a listener for configuration changes */
		Listener listener = new Listener() {

			@Override
			public boolean onEvent(Object notifier, Event event) {
				// The cast relies on the subscription below, which registers this listener only
				// for ConfigurationEntryChangeEvent.
				ConfigurationEntryChangeEvent cece = (ConfigurationEntryChangeEvent) event;
				if (log.isDebugEnabled()) { log.debug("Entry changed: " + cece); }
				persister.onChange(cece.changed);
				// Only direct dependents are notified here, through onDependentChange, and an
				// entry with no registered children is skipped.
				List<ConfigurationEntry> children = yIsDependentOfX.get(cece.changed);
				if (children != null)
				{
					for (ConfigurationEntry toNotify : children)
					{
						((ConfigurationEntryImpl)toNotify).onDependentChange(cece.changed);
					}
				}
				return true;
			}
			
			@Override
			public String toString()
			{
				return "configChangeHandler";
			}

			
		};
		MessageBus.subscribe(ConfigurationEntryChangeEvent.class, listener);
	}

	/**
	 * This hands the entry straight to the persister, which is the same call a change event makes,
	 * but dependents are not notified.
	 */
	public static void write(ConfigurationEntry c) {
		persister.onChange(c);
	}
	
	public static void setOverridenValue(ConfigurationEntry entry)
	{
		((ConfigurationPersisterImpl)persister).setOverridenValue(entry);
	}
	
	public static void flush()
	{
		persister.flush();
	}

	public static List<ConfigurationEntry> getAllEntries() {
		return ConfigurationScanHandler.getAllEntries();
	}
	
	public static List<ConfigurationEntry> getEntries(String startingWith)
	{
		return ConfigurationScanHandler.getEntries(startingWith);
	}

	public static List<ConfigurationEntry> searchEntries(String toFind) {
		return ConfigurationScanHandler.searchEntries(toFind);
	}
	
	
	public static ConfigurationEntry getEntry(Class<?> declaredIn, String name) throws NoSuchEntryException {
		return getEntry(declaredIn.getName() + "." + name);
		
	}
	
	public static ConfigurationEntry getEntry(String fullName) throws NoSuchEntryException {
		ConfigurationEntry entry = entryByName.get(fullName);
		if (entry != null)
		{
			return entry;
		}
		else
		{
			/* loading the declaring class registers its entries */
			Class<?> configClass = null;
			// The class name is everything before the last dot, so "a.b.Server.port" loads
			// "a.b.Server". A name with no dot skips loading and goes straight to the exception.
			int pos = fullName.lastIndexOf(".");
			if (pos > -1)
			{
				String cn = fullName.substring(0, pos);
				try {
					configClass = Class.forName(cn, true, Configuration.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					// Load failures are only logged, and the second lookup below then reports the
					// missing entry.
					log.warn("Could not find entry class: " + cn);
				} catch (NoClassDefFoundError e) {
					log.error("Could not find class definition: " + cn + ".  Check classpath.");
				}
			}
			
			entry = entryByName.get(fullName);
			if (entry == null) { throw new NoSuchEntryException("No entry with name: " + fullName); }
			return entry;
		}
	}

	public static void addDependancy(ConfigurationEntryImpl child,
			ConfigurationEntry parent) {
		// A second call for the same child replaces its parent here and moves it from the old
		// parent's list to the new parent's list.
		ConfigurationEntry oldParent = xDependsOnY.put(child, parent);
		// Re-adding a child to its current parent removes it and appends it again, so the list
		// never holds it twice.
		if (oldParent != null) yIsDependentOfX.get(oldParent).remove(child);
		List<ConfigurationEntry> children = yIsDependentOfX.get(parent);
		// A parent's list is created on its first child.
		if (children == null)
		{
			children = new ArrayList<>();
			yIsDependentOfX.put(parent, children);
		}
		children.add(child);
	}

	static void onDeclare(ConfigurationEntry entry)
	{
		// Any overridden value held by the persister is applied before the entry becomes visible
		// by name. A later entry with the same name replaces the earlier one in the map.
		getPersister().setOverridenValue(entry);
		entryByName.put(entry.getName(), entry);
	}

	public static ConfigurationPersister getPersister() { return persister; }
	
	private static String startupDir = new File(".").getAbsolutePath();
	static
	{
		// The absolute path of "." ends with a separator and a dot, so "/opt/app/." becomes
		// "/opt/app".
		startupDir = startupDir.substring(0, startupDir.length() - 2);
	}

	/**
	 * This is declared after startupDir's trimming block, so the default path is already trimmed
	 * when this entry is built.
	 */
	public static FileConfigurationEntry CFG_ROOT_DIR = new FileConfigurationEntry("rootDir", startupDir, "Root directory");

	public static boolean hasOverridenValue(ConfigurationEntryImpl entry) {
		return ((ConfigurationPersisterImpl)persister).hasOverridenValue(entry);
	}
	
}
