/*
 * The class is both a service application, whose run appends "tick" to ticks.txt in its working
 * directory every second, and the JUnit test that installs, queries, stops and removes that
 * service by running its own main in child JVMs. The second test installs through the Service API
 * with a user and reads the generated script. Both tests skip unless /etc/init.d is writable and
 * refuse to start over a leftover script.
 */
package ca.pelvirex.deploy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs this class as the sysvinit service ServiceApplicationTest through its own command line
 * (needs root), then stops and removes it.
 */
public class ServiceApplicationTest extends ServiceApplication {

	public static void main(String[] args) {
		new ServiceApplicationTest().run(args);
	}

	public ServiceApplicationTest() {
		super("Appends a line to ticks.txt every second");
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		super.run(ctx);
		// The loop never ends on its own; ticks stop only when the process is stopped.
		while (true) {
			try (FileWriter out = new FileWriter("ticks.txt", true)) {
				out.write("tick\n");
			}
			Thread.sleep(1000);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each action runs in a fresh JVM in the temporary folder and must exit 0.
	 */
	private String service(String action) throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), getClass().getName(), action);
		assertEquals(r.toString(), 0, r.exit);
		return r.out;
	}

	private int rcLinks() {
		return new File("/etc/rc2.d").list((dir, n) -> n.endsWith("ServiceApplicationTest")).length;
	}

	@Test
	public void installStatusStopRemove() throws Exception {
		Assume.assumeTrue("needs root and /etc/init.d", new File("/etc/init.d").canWrite());
		File script = new File("/etc/init.d/ServiceApplicationTest");
		assertFalse("left by an earlier run: " + script, script.exists());
		File ticks = new File(tmp.getRoot(), "ticks.txt");
		try {
			assertTrue(service("--install").contains("The ServiceApplicationTest service was installed"));
			assertTrue(script.canExecute());
			assertEquals(1, rcLinks());
			// Waits up to 50 × 200 ms = 10 s for the first tick, then expects growth within 2.5 s.
			for (int i = 0; i < 50 && ticks.length() == 0; i++)
				Thread.sleep(200);
			long size = ticks.length();
			Thread.sleep(2500);
			assertTrue(ticks.length() > size);
			assertTrue(service("--status").contains("ServiceApplicationTest is running"));

			service("--stop");
			assertTrue(service("--status").contains("ServiceApplicationTest is not running"));
			size = ticks.length();
			// 1.5 s spans more than one tick interval, so an unchanged length shows the process
			// stopped.
			Thread.sleep(1500);
			assertEquals(size, ticks.length());

			service("--remove");
			assertFalse(script.exists());
			assertEquals(0, rcLinks());
		} finally {
			// Cleans up after a failed assertion so the next run's leftover check passes.
			if (script.exists())
				ChildJvm.run(tmp.getRoot(), getClass().getName(), "--remove");
		}
	}

	@Test
	public void runAsUserScriptRuns() throws Exception {
		Assume.assumeTrue("needs root and /etc/init.d", new File("/etc/init.d").canWrite());
		File script = new File("/etc/init.d/ServiceApplicationTest");
		assertFalse("left by an earlier run: " + script, script.exists());
		Service svc = ServiceManager.createService("ServiceApplicationTest");
		ServiceOptions opts = svc.createDefaultOptions(getClass().getName());
		opts.setCurrentDir(tmp.getRoot());
		opts.setCredentials("nobody", null);
		try {
			svc.install(opts);
			assertEquals("ServiceApplicationTest is not running\n", svc.getStatus().toString());
			// The script must run the command through sudo as the configured user.
			assertTrue(new String(Files.readAllBytes(script.toPath())).contains("\nSUDO=\"sudo -u nobody\"\n"));
		} finally {
			svc.uninstall();
		}
	}
}
