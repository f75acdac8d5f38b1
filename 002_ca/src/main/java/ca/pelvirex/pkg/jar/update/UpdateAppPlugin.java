/*
 * Command-line front end for the md5 list plugin. specifyArguments declares the --md5 switch with
 * its include and exclude options. build, called afterwards with the parsed context, turns those
 * options into a configured UpdatePlugin.
 */
package ca.pelvirex.pkg.jar.update;

import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentException;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.pkg.jar.PackagerAppPlugin;
import ca.pelvirex.pkg.jar.PackagerPlugin;

import java.io.File;

public class UpdateAppPlugin implements PackagerAppPlugin {
	/**
	 * Comma-separated glob patterns, set as the instance value of the --md5-exclude argument.
	 */
	private static final String DEFAULT_EXCLUDES = "CVS,*~,.*,var/test/Spewer.class,database";

	private FileArgument includeArg;

	private Argument outArg;
	
	private Argument excludeArg;
	
	private Argument pluginArg;

	private static String[] excludes = DEFAULT_EXCLUDES.split(",");

	@Override
	public void specifyArguments(ArgumentSpecification spec) {
		pluginArg = spec.specArg("--md5", "Include the md5 plugin");
		pluginArg.setIsSingleton();
		pluginArg.setIsOptional();
			includeArg = (FileArgument)spec
					.specArg(
							"--md5-include",
							"Single or CSV file(s) or director(ies) (recursive) to calc md5 for",
						File.class);
			includeArg.setIsOptional();
			excludeArg = spec
					.specArg(
							"--md5-exclude",
							"Paths or filenames (CSV) to exclude from md5 calc");
			excludeArg.setInstanceValue(DEFAULT_EXCLUDES);
	}

	@Override
	public PackagerPlugin build(ArgumentContext ctx) throws ArgumentException {
		// Without --md5 no plugin is built and null is returned, whatever the other options say.
		if (!pluginArg.isProvided(ctx)) {
			return null;
		}
		UpdatePlugin plug = new UpdatePlugin();
		plug.addFiles(includeArg.getFileValues(ctx));
		// Excludes reach the plugin only when isProvided reports the option as present.
		if (excludeArg.isProvided(ctx)) {
			plug.addExcludes(excludeArg.getStringValues(ctx));
		}
		return plug;
	}
}
