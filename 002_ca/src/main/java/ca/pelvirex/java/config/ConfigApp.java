/*
 * Command-line tool that reports on the configuration entries found by ConfigurationScanHandler
 * and can write chosen entries out through the configuration persister. specifyArguments declares
 * three optional flags and keeps them in fields, and run checks those fields against the parsed
 * context. Only the first flag given is acted on, in the order search, prefix, extract. With no
 * flag at all, the tool lists the classes that declare entries.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.pkg.jar.scanner.ConfigurationScanHandler;

import java.util.List;

/**
 * This is a config utility application
 *
 */
public class ConfigApp extends Application
{

	/**
	 * These are set in specifyArguments and read in run, so they stay null until the argument
	 * specification has been built.
	 */
	private Argument extractArg;
	private Argument searchArg;
	private Argument prefixArg;
	
	public static void main(String [] args)
	{
		new ConfigApp().run(args);
	}
	
	public ConfigApp()
	{
		super("Explores and extracts configuration");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		extractArg = spec.specArg("--extract", "Extracts the given entry to etc/config/");
		extractArg.setIsOptional();
		searchArg = spec.specArg("--search", "Searches entry for given term");
		searchArg.setIsOptional();
		prefixArg = spec.specArg("--prefix", "Show entries with given prefix");
		prefixArg.setIsOptional();
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		// The flags are tested in a fixed order, so passing both --search and --prefix runs only
		// the search.
		if (searchArg.isProvided(ctx))
		{
			System.out.println("Entries with term: " + searchArg.getStringValue(ctx));
			List<ConfigurationEntry> results = ConfigurationScanHandler.searchEntries(searchArg.getStringValue(ctx));
			if (results.isEmpty())
			{
				System.out.println("\tNo matches found.");
			}
			else
			{
				for (ConfigurationEntry e : results)
				{
					// The description is shown only when present: an entry named a.B.port with no
					// description prints as its name followed by its type name in parentheses.
					System.out.println("\t" + e.getName() + (e.getDescription() != null ? ": " + e.getDescription() : "") + " (" + e.getType().getName() + ")");
				}
			}
		}
		else if (prefixArg.isProvided(ctx))
		{
			// Entries are matched by name prefix through Configuration, which hands the lookup to
			// the same scanner as the search branch.
			List<ConfigurationEntry> es = Configuration.getEntries(prefixArg.getStringValue(ctx));
			System.out.println("Entries within: " + prefixArg.getStringValue(ctx));
			for (ConfigurationEntry c : es)
			{
				System.out.println("\t" +  c.getName() + (c.getDescription() == null ? "" : ": " + c.getDescription()) + " (" + c.getType().getName() + ")");
			}
		}
		else if (extractArg.isProvided(ctx))
		{
			// Each entry found for the given name is handed to the persister, which writes its source.
			List<ConfigurationEntry> es = ConfigurationScanHandler.getEntries(extractArg.getStringValue(ctx));
			for (ConfigurationEntry c : es)
			{
				Configuration.write(c);
				System.out.println("Extracted " + c.getName() + " to: " + Configuration.getPersister().getSource());
			}
		}
		else /* the default */
		{
			// This is the default branch when no flag is provided.
			List<String> es = ConfigurationScanHandler.getClassesWithEntries();
			System.out.println("Classes with configuration entries: ");
			for (String c : es)
			{
				System.out.println("\t" + c);
			}
		}
		
	}

}
