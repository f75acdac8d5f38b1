/*
 * Greeter is a small Application with a required --name and a unary --loud; each case launches it
 * in a child JVM and checks the exit code and streams. A normal run prints the uppercased
 * greeting. --help prints the description and usage and exits 0. An unknown argument or a missing
 * --name exits 255 with the message on stderr. ThreadStart runs the same command line through
 * start(args).join() instead of run(args).
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.test.ChildJvm;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs an Application's command line in a child JVM, since Application.run(String...) ends the
 * process.
 */
public class ApplicationTest {

	public static class Greeter extends Application {

		/**
		 * Handles stored by specifyArguments; run reads the values for this command line through
		 * them.
		 */
		private Argument nameArg;
		private Argument loudArg;

		public static void main(String[] args) {
			new Greeter().run(args);
		}

		public Greeter() {
			super("Greets someone");
		}

		@Override
		protected void specifyArguments(ArgumentSpecification spec) {
			nameArg = spec.specArg("--name", "Who to greet");
			// Unary: --loud takes no value, so it can end the command line and shows as [--loud]
			// in the usage line.
			loudArg = spec.specArg("--loud", "Shout").setIsUnary();
		}

		@Override
		protected void run(ArgumentContext ctx) {
			String hello = "Hello " + nameArg.getStringValue(ctx);
			System.out.println(loudArg.isProvided(ctx) ? hello.toUpperCase() : hello);
		}
	}

	public static class ThreadStart {
		public static void main(String[] args) throws Exception {
			// Joining keeps main alive until the started run has printed its greeting.
			new Greeter().start(args).join();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ChildJvm launch(String... args) throws Exception {
		return ChildJvm.run(tmp.getRoot(), Greeter.class.getName(), args);
	}

	@Test
	public void commandLine() throws Exception {
		ChildJvm r = launch("--name", "Bob", "--loud");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("HELLO BOB"));

		r = launch("--help");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Greets someone\n<--name val> [--loud] [--help]\n"));

		r = launch("--name", "Bob", "--bogus");
		// Argument errors end the child with exit code 255 and print the message followed by the
		// usage.
		assertEquals(255, r.exit);
		assertTrue(r.err, r.err.contains("Unknown argument: --bogus\nGreets someone"));

		r = launch("--loud");
		assertEquals(255, r.exit);
		assertTrue(r.err, r.err.contains("IllegalArgumentException: Expected value for:  --name:  Who to greet (REQUIRED)"));

		r = ChildJvm.run(tmp.getRoot(), ThreadStart.class.getName(), "--name", "Bob");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Hello Bob"));
	}

}
