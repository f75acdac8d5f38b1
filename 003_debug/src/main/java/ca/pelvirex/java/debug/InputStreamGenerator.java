/*
 * Takes each class that a ClassFinder reports for the java prefix and an InputStream superclass
 * filter, and uses Javassist to append a super.close() call to the end of that class's own close
 * method. Each rewritten class file is written under build/patch at a path that mirrors its
 * package.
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
			CtMethod cm = cc.getDeclaredMethod("close");
			// A class that declares no close method makes getDeclaredMethod throw; the catch below
			// prints that and the finder moves on to the next class.
			cm.insertAfter("super.close();");
			ClassFile cf = cc.getClassFile();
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
