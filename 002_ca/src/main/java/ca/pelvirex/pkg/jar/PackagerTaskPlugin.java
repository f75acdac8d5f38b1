package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Register;

import java.io.IOException;

import org.apache.tools.ant.Task;

/** Provides a task-based mechanism for plugins.
 */
@Register
public abstract class PackagerTaskPlugin extends Task {

	/** Builds the plugin encapsulated in the task.
	 * @return instantiated plugin
	 * @throws IOException if an IO error occurs
	 */
	public abstract PackagerPlugin createPlugin() throws IOException;
}
