package ca.pelvirex.java.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Serializable;
import java.util.ArrayList;

import org.junit.Test;

public class ReflectionCacheTest {

	public static class Bean implements Serializable {
		private static final long serialVersionUID = 42L;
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
}
