package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentException;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.io.IOException;

/** Plugin registered to PackagerApp which builds {@link PackagerPlugin} instances.
 */
@Register
public interface PackagerAppPlugin {

	/** Called in the Application instance to define additional command line arguments specific to this plugin.
	 * @param spec the spec to add arguments to
	 */
	void specifyArguments( ArgumentSpecification spec );

	/** 
	 * Called to build a PackagerPlugin based on the args from specifyArguments.
	 * @param ctx The argument context, holding runtime args
	 * @return The packager plugin, or null if none is to be added
	 * @throws ArgumentException if there is an error with the arguments
	 * @throws IOException if an IO error occurs
	 */
	PackagerPlugin build( ArgumentContext ctx ) throws ArgumentException, IOException;
	
}
