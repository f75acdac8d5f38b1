package ca.pelvirex.deploy.service;

import ca.pelvirex.java.util.JavaCommand;

import java.io.File;

public class JarRunner
{

	public static void main(String[] args)
	{
		if (args.length == 0) {
			System.err.println("Expected a jar file to run as the first parameter");
			System.exit(-1);
		}
		// The suffix check ignores case, so "APP.JAR" passes; whether the file exists is checked
		// only afterwards.
		if (!args[0].toLowerCase().endsWith(".jar")) {
			System.err.println("Expected " + args[0] + " to end with .jar");
			System.exit(-1);
		}
		File jarFile = new File(args[0]);
		if (!jarFile.exists()) {
			System.err.println("Expected argument: " + jarFile.getAbsolutePath() + " to exist");
			System.exit(-1);
		}
		try {
			System.out.println("Process started.  See log for details.");
			// The value returned by execAndWait becomes this process's exit status; -1 marks bad
			// arguments and -2 an exception.
			// Verbose output reads the child's output, so a full pipe never blocks it.
			JavaCommand cmd = new JavaCommand().setMainJar(jarFile);
			cmd.setVerbose();
			System.exit(cmd.execAndWait());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		}
	}

}
