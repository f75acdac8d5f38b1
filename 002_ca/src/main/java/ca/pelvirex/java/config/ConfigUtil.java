/*
 * Command-line tool that lists, searches or extracts configuration entries. run requires at least
 * one of the three optional flags and prints the classpath. It then picks one action, with search
 * taking priority over list and list over extract. Search and list fill a shared entries list that
 * is printed as a name-aligned table. Extract writes a single entry through the persister and
 * prints only its destination.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.pkg.jar.scanner.ConfigurationScanHandler;

import java.util.List;

/**
 * This utility allows for the listing (and extraction for editing) of
 * the configuration entries.
 * 
 *
 */
public class ConfigUtil extends Application {
	
	private Argument searchArg;
	private Argument extractArg;
	private Argument listArg;
	
	public static void main(String [] args)
	{
		new ConfigUtil().run(args);
	}

	public ConfigUtil()
	{
		super("Manages Configuration");
	}
	
	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		searchArg = spec.specArg("--search", "Search entries for a specific term.");
		searchArg.setIsOptional();
		extractArg = spec.specArg("--extract", "Extract the named entry so that it may be set.");
		extractArg.setIsOptional();
		listArg = spec.specArg("--list", "List known configuration entries");
		listArg.setIsOptional();
		listArg.setIsSingleton();
	}
	
	@Override
	protected void run(ArgumentContext ctx) throws Throwable
	{
		
		// With no recognised flag, the help text is shown and the process exits with status 0
		// before any scanning takes place.
		if (!(searchArg.isProvided(ctx) || extractArg.isProvided(ctx) || listArg.isProvided(ctx)))
		{
			System.out.println("Expected an argument");
			showHelp();
			java.lang.System.exit(0);
		}
		
		System.out.println("Using classpath:\n" + System.getProperty("java.class.path"));
		
		// This stays null in the extract branch, so the table below is skipped there.
		List<ConfigurationEntry> entries = null;
		
		if (searchArg.isProvided(ctx))
		{
			String term = searchArg.getStringValue(ctx);
			entries = ConfigurationScanHandler.searchEntries(term);
		}
		else if (listArg.isProvided(ctx))
		{
			entries = ConfigurationScanHandler.getAllEntries();
		}
		else if (extractArg.isProvided(ctx))
		{
			// Looking up the full name may load the declaring class, and an unknown name raises
			// NoSuchEntryException out of run.
			ConfigurationEntry entry = Configuration.getEntry(extractArg.getStringValue(ctx));
			ConfigurationPersister p = Configuration.getPersister();
			p.write(entry);
			System.out.println("Extracted entry to: " + p.getSource());
		}
		
		if (entries != null)
		{
			/* now pretty print the entries */
			int maxLen = 0;
			// The first pass finds the longest name so that every description lines up: for the
			// names "a.x" and "a.port", maxLen is 6.
			for (ConfigurationEntry e : entries)
			{
				if (e.getName().length() > maxLen)
				{
					maxLen = e.getName().length();
				}
			}
			
			for (ConfigurationEntry e : entries)
			{
				System.out.println(TextUtil.pad(e.getName(), maxLen) + ": " + e.getDescription());
			}
		}
	
	}

}
