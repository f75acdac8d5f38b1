package ca.pelvirex.java.startup;

import ca.pelvirex.pkg.jar.Packager;

/**
 * Runs the start-up work once per JVM: the package restore of the registered plugins.
 */
public class StartUpManager {

	private static boolean started = false;

	public static synchronized void notifyStartup()	{

		if(started)	return;
		started = true;
		Packager.unpackage();

	}

}
