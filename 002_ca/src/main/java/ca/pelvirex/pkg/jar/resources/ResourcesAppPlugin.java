/*
 * Turns command-line arguments into a ResourcesPlugin: "--file" switches it on, "--file-add" names
 * files or directories to add, and "--file-exclude" names ones to leave out. specifyArguments must
 * run before build, because build reads the argument objects that it stores in these fields.
 */
package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentException;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.pkg.jar.PackagerAppPlugin;
import ca.pelvirex.pkg.jar.PackagerPlugin;

import java.io.File;
import java.io.IOException;

public class ResourcesAppPlugin implements PackagerAppPlugin {

	protected FileArgument addArg;
	protected FileArgument excludeArg;
	private Argument pluginArg;

	@Override
	public void specifyArguments(final ArgumentSpecification spec){
		pluginArg = spec.specArg("--file","Activate this plugin");
		pluginArg.setIsSingleton();
		pluginArg.setIsOptional();
		addArg = (FileArgument) spec.specArg(new String[]{"--file-add"},"Add a resource or directory containing resources",File.class);
		addArg.setIsOptional();
		addArg.setMustExist();
		excludeArg = (FileArgument) spec.specArg(new String[]{"--file-exclude"},"Exclude a resource file or directory",File.class);
		excludeArg.setIsOptional();
	}

	@Override
	public PackagerPlugin build(final ArgumentContext ctx) throws ArgumentException, IOException {
		// Without "--file", no plugin is built, even if "--file-add" was given.
		if(!pluginArg.isProvided(ctx)) return null;
		final ResourcesPlugin plug = new ResourcesPlugin();

		// Excludes go in first because addFile checks the exclude list at the moment each file is
		// added.
		plug.addExcludes(excludeArg.getFileValues(ctx));
		plug.addFiles(addArg.getFileValues(ctx));

		return plug;
	}
}
