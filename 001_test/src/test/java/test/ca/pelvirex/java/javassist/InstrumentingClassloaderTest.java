/*
 * Checks that InstrumentingClassloader passes a registered class's bytes through its transformer
 * and defines the result, returns the same Class on a second load, and leaves unregistered classes
 * to its parent. The transformer rewrites say() with javassist, so the returned text shows both
 * that the body changed and the name the loader passed in.
 */
package test.ca.pelvirex.java.javassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.Test;

public class InstrumentingClassloaderTest {

	public static class Hello {
		public String say() {
			return "plain";
		}
	}

	@Test
	public void transformsRegisteredClass() throws Exception {
		InstrumentingClassloader loader = new InstrumentingClassloader(getClass().getClassLoader());
		loader.addTransformerByClass(Hello.class, new ClassFileTransformer() {
			public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
				try {
					CtClass ct = ClassPool.getDefault().makeClass(new ByteArrayInputStream(bytes));
					// The name arrives in internal form, with slashes and a dollar sign for the
					// nested class, as the expected string in the assertion below shows.
					ct.getDeclaredMethod("say").setBody("return \"instrumented \" + \"" + name + "\";");
					return ct.toBytecode();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Class<?> hello = loader.loadClass(Hello.class.getName());
		assertSame(hello, loader.loadClass(Hello.class.getName()));
		assertEquals("instrumented test/ca/pelvirex/java/javassist/InstrumentingClassloaderTest$Hello",
				hello.getMethod("say").invoke(hello.getConstructor().newInstance()));
		// String is not registered, so the exact Class from the parent must come back.
		assertSame(String.class, loader.loadClass("java.lang.String"));
	}
}
