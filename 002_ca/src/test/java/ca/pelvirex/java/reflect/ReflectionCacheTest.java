/*
 * Checks ReflectionCache in two ways. For Bean it must build an instance through the public
 * no-argument constructor and report serialVersionUID 42 as the version; for ArrayList the version
 * is null. The second test loads Wide through 500 separate class loaders. For each one, four
 * threads ask the new cache for field z at the same moment, and any null or exception counts as a
 * miss.
 */
package ca.pelvirex.java.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReflectionCacheTest {

	public static class Bean implements Serializable {
		/**
		 * The value getVersion must hand back as a Long.
		 */
		private static final long serialVersionUID = 42L;
	}

	public static class Wide {
		/**
		 * Many declared fields, so the lookup the threads race on has a whole set to collect
		 * before z can be found.
		 */
		int a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z;
	}

	@Test
	public void constructAndVersion() throws Exception {
		ReflectionCache<Bean> cache = ReflectionCache.getCache(Bean.class);
		assertEquals(Bean.class, cache.construct().getClass());
		assertEquals(Bean.class.getConstructor(), cache.getConstructor());
		assertEquals(Long.valueOf(42), cache.getVersion());
		// java.util is not opened to this module, so the version of a JDK type cannot be read.
		assertNull(ReflectionCache.getCache(ArrayList.class).getVersion());
	}

	@Test
	public void fieldsOfConcurrentCallers() throws Exception {
		// The folder or jar holding the test classes; a loader over it with a null parent defines
		// its own copy of Wide.
		URL[] here = { Wide.class.getProtectionDomain().getCodeSource().getLocation() };
		AtomicInteger misses = new AtomicInteger();
		for (int round = 0; round < 500; round++) {
			// A class from a fresh loader has a fresh cache, which four threads then fill at once.
			ReflectionCache<?> cache = ReflectionCache.getCache(new URLClassLoader(here, null).loadClass(Wide.class.getName()));
			// Holds all four threads until each is ready, so their first lookups hit the empty
			// cache together.
			CyclicBarrier start = new CyclicBarrier(4);
			Thread[] threads = new Thread[4];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread(() -> {
					try {
						start.await();
						if (cache.getDeclaredField("z") == null) {
							misses.incrementAndGet();
						}
					} catch (Exception e) {
						misses.incrementAndGet();
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
		}
		// Over 500 rounds of four lookups each, a single null or exception fails the test.
		assertEquals(0, misses.get());
	}
}
