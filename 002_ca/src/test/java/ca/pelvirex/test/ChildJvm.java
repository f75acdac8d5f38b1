/*
 * Builds a java command from this JVM's own java.home and class path, runs a main class with it as
 * a child process in the given directory, and waits for it to end. Its stdout and stderr go to
 * temporary files, which are read back into the result and then deleted; the exit code and both
 * texts are kept in final fields.
 */
package ca.pelvirex.test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class in a child JVM with the test's class path, in the given working directory, for
 * code that uses relative paths or ends the process.
 */
public class ChildJvm {

	public final int exit;
	public final String out;
	public final String err;

	private ChildJvm(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static ChildJvm run(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
		// The child runs the same java binary and class path as this JVM, and java.lang is opened
		// to the class path's unnamed module so reflection into it is allowed.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path")));
		// Extra JVM options must come before the main class; anything after it reaches the program
		// as its arguments.
		cmd.addAll(jvmArgs);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// With output sent to files, nothing has to drain the child's streams while waitFor
		// blocks.
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		try {
			int exit = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start().waitFor();
			return new ChildJvm(exit, new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath())));
		} finally {
			// The temporary files are removed even if starting, waiting or reading fails.
			out.delete();
			err.delete();
		}
	}

	public static ChildJvm run(File dir, String mainClass, String... args) throws Exception {
		return run(dir, new ArrayList<String>(), mainClass, args);
	}

	@Override
	public String toString() {
		return "exit " + exit + "\nout:\n" + out + "\nerr:\n" + err;
	}
}
