/*
 * main runs in the child JVM started by proxies, after that test writes etc/resources.list naming
 * Seeded as an augment and Maps as mappings, and prints one line per check for the parent to match
 * as a block. proxiedAugment adds an interceptor-built proxy as an augment in process, and
 * threadAugmentsAndValidation covers an AugmentedThread's callbacks and stored error and Extra's
 * validation.
 */
package ca.pelvirex.java.augment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.mapping.Mappings;
import ca.pelvirex.java.mapping.MappingsManager;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.throwable.ValidationException;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Proxies built by interceptors, with augments registered in the application's etc/resources.list
 * (so run in a child JVM), and the thread and validation helpers beside them.
 */
public class AugmentTest {

	public static class Target {
		public int twice(int x) {
			return 2 * x;
		}
	}

	public interface Greeter {
		String greet(String who);
	}

	/**
	 * With the resources.list entry, this annotation gives a seeded Target proxy exactly one
	 * augment, printed as "seeded true 1".
	 */
	@Augment.AugmentsClasses(Target.class)
	public static class Seeded extends AugmentImpl {
	}

	public static class Extra extends AugmentImpl {
		public List<String> validate() {
			// Reports whether the augment has an augmented object, which differs between main and
			// threadAugmentsAndValidation.
			return Arrays.asList("extra is " + (getAugmented() == null ? "detached" : "attached"));
		}
	}

	public static class Maps implements Mappings {
	}

	public static class GreetInterceptor extends CustomInterceptor {
		protected void define() {
			implement(Greeter.class);
		}

		/**
		 * The proxy's resolved class names the proxied type, so main sees "Target".
		 */
		public String greet(String who, Proxy proxy, MethodProxy mProxy) {
			if (who == null) {
				throw new IllegalArgumentException("no one");
			}
			return "hi " + who + " from " + proxy.getResolvedClass().getSimpleName();
		}
	}

	public static void main(String[] args) throws Exception {
		// false here gives the seeded augment; the true proxy below prints an empty augment list.
		Augmented seeded = (Augmented) new AugmentedInterceptor(false).createProxy(Target.class);
		AugmentInfo info = seeded.getAugments();
		System.out.println("seeded " + info.hasAugment(Seeded.class) + " " + info.getAugments().size());
		// Asking for an absent type attaches a new Extra, so validate then reports it attached.
		info.getAugment(Extra.class);
		System.out.println("validate " + info.validate());
		System.out.println("unseeded " + ((Augmented) new AugmentedInterceptor(true).createProxy(Target.class)).getAugments().getAugments());

		GreetInterceptor interceptor = new GreetInterceptor();
		// This callback replaces twice on the proxy: twice(3) gives 10 × 3 = 30, not 6.
		interceptor.setMethodCallback(Target.class.getMethod("twice", int.class),
				(MethodInterceptor) (obj, method, arguments, mProxy) -> 10 * (Integer) arguments[0]);
		Target greeter = interceptor.createProxy(Target.class);
		// The cast works because define made the proxy implement Greeter.
		System.out.println(((Greeter) greeter).greet("Bob") + ", twice " + greeter.twice(3));
		System.out.println("mappings " + MappingsManager.getMappings(Maps.class).getClass().getSimpleName());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void proxies() throws Exception {
		new File(tmp.getRoot(), "etc").mkdirs();
		Files.write(new File(tmp.getRoot(), "etc/resources.list").toPath(),
				("Augment:" + Seeded.class.getName() + "\nmapped:" + Maps.class.getName() + "\n").getBytes());
		ChildJvm r = ChildJvm.run(tmp.getRoot(), AugmentTest.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("seeded true 1\nvalidate [extra is attached]\nunseeded []\n"
				+ "hi Bob from Target, twice 30\nmappings Maps\n"));
	}

	@Test
	public void proxiedAugment() throws Exception {
		Extra proxied = new GreetInterceptor().createProxy(Extra.class);
		AugmentInfo info = new AugmentInfo(null);
		info.addAugment(proxied);
		assertSame(proxied, info.getAugment(Extra.class));
		assertEquals(1, info.getAugments().size());
		try {
			((Greeter) proxied).greet(null);
			fail();
		} catch (RuntimeException e) {
			// The interceptor's IllegalArgumentException arrives as the cause of a
			// RuntimeException.
			assertEquals("no one", e.getCause().getMessage());
		}
	}

	@Test
	public void threadAugmentsAndValidation() throws Exception {
		List<String> seen = new ArrayList<String>();
		AugmentedThread thread = new AugmentedThread(() -> {
			// The registered callback runs after the body throws, so "finished" follows "T1
			// default".
			AugmentedThread.augment("tx", "T1", () -> seen.add("finished"));
			seen.add(AugmentedThread.getAugment("tx") + " " + AugmentedThread.getAugment("none", "default"));
			throw new IllegalStateException("failed");
		});
		thread.start();
		thread.join();
		assertEquals(Arrays.asList("T1 default", "finished"), seen);
		// The body's exception is kept for getError instead of escaping the thread.
		assertEquals("failed", thread.getError().getMessage());

		Extra extra = new Extra();
		try {
			extra.validateAssert();
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("extra is detached"));
		}
		extra.setIgnoreErrors(true);
		// With errors ignored, validateAssert returns although validate still reports one.
		extra.validateAssert();
	}
}
