/*
 * A one-off tool that patches the JDK's direct InputStream subclasses, appending a super.close()
 * call to the end of each close() method and writing the changed class files under build/patch.
 * main configures a ClassFinder to scan the system classes whose names start with "java" and whose
 * direct superclass is InputStream, and the finder calls rewriteClass once per match.
 */
package ca.pelvirex.java.debug;

import ca.pelvirex.java.loader.ClassFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;

public class InputStreamGenerator {
	public static void main(String[] args) {
		ClassFinder finder = new ClassFinder(new ClassFinder.ClassFinderListener() {
			@Override
			public void onFindClass(Class<?> aClass, File loadedFrom) {
				rewriteClass(aClass);
			}
		});
		finder.includeSystem();
		finder.addPrefix("java");
		finder.addDirectSuperClassFilter(InputStream.class);
		finder.find();
		System.exit(0);
	}

	protected static void rewriteClass(Class<?> aClass) {
		System.out.println("Rewriting: " + aClass.getName());
		ClassPool pool = ClassPool.getDefault();
		try {
			CtClass cc = pool.get(aClass.getName());
			// A class that does not declare close() itself makes Javassist throw here; the catch
			// below prints the trace and skips that class, so one failure does not stop the rest
			// of the scan.
			CtMethod cm = cc.getDeclaredMethod("close");
			cm.insertAfter("super.close();");
			ClassFile cf = cc.getClassFile();
			// Mirrors the package path, so java.io.FileInputStream is written to
			// build/patch/java/io/FileInputStream.class.
			File classFile = new File("build/patch/" + aClass.getName().replace(".", "/") + ".class");

			if (!classFile.getParentFile().exists()) {
				classFile.getParentFile().mkdirs();
			}
			DataOutputStream out = new DataOutputStream(new FileOutputStream(classFile));
			try {
				cf.write(out);
				System.out.println("Wrote: " + classFile.getAbsolutePath());
			} finally {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
