/*
 * Runs InputStreamGenerator in a child JVM and checks its results in the temporary working
 * directory. It expects stderr to report that StringBufferInputStream has no close method, and
 * class files for FileInputStream and PipedInputStream to appear under build/patch. It then loads
 * the patched FileInputStream with Javassist and checks that the last call in close is a super
 * call.
 */
package ca.pelvirex.java.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputStreamGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rewritesJdkStreamsToCallSuperClose() throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), InputStreamGenerator.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.err, r.err.contains("close(..) is not found in java.io.StringBufferInputStream"));
		File patched = new File(tmp.getRoot(), "build/patch/java/io/FileInputStream.class");
		assertTrue(new File(tmp.getRoot(), "build/patch/java/io/PipedInputStream.class").isFile());
		CtClass cc = new ClassPool(true).makeClass(new FileInputStream(patched));
		final List<String> calls = new ArrayList<String>();
		cc.getDeclaredMethod("close").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) {
				// Each call is recorded as class.method, with " super" appended for a super call,
				// for example java.io.InputStream.close super.
				calls.add(m.getClassName() + "." + m.getMethodName() + (m.isSuper() ? " super" : ""));
			}
		});
		assertEquals("java.io.InputStream.close super", calls.get(calls.size() - 1));
	}
}
