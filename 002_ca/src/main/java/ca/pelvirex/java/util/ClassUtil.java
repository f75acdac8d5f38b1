/*
 * Static reflection helpers that shorten class and package names, check whether a class or its
 * superclasses declare an interface, format method and constructor signatures as text, list the
 * classpath one entry per line, and find where a class, the main class and its jar were loaded
 * from. Most createMethodSignature overloads forward to the three-argument form, which writes a
 * null parameter type as "?". getMainClass caches its answer in a static field, and getMainJar
 * goes through it.
 */
package ca.pelvirex.java.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.jar.JarFile;

public class ClassUtil {
	

	/**
	 * Set by the first successful getMainClass and never cleared, so later calls skip the stack
	 * scan.
	 */
	private static Class<?> mainClass;

	/**
	 * Get just the class name without the pkg info
	 */
	public static String getShortClassName(Class<?> fromClass){
		String result = fromClass.getName();

		// The "$" check runs first, so "a.b.Outer$Inner" yields "Inner" without the package step,
		// and "Outer$1" yields "1".
		int dotPos = fromClass.getName().lastIndexOf("$");
		if(dotPos > -1) { 
			return result.substring(dotPos + 1);
		}
		
		dotPos = fromClass.getName().lastIndexOf(".");
		if(dotPos > -1){
			result = result.substring(dotPos + 1);
		}

		return result;
	}
	
	public static boolean implementsInterface(
			Class<?> inQuestion, Class<?> interfaceClass){
		
		boolean result = false;
		// Only interfaces named directly in each class's declaration are compared; superinterfaces
		// are not searched, only the superclass chain, which stops when getSuperclass returns
		// null.
		Class<?>[] interfaces = inQuestion.getInterfaces();
		for(int i = 0; i < interfaces.length; i++){
			if(interfaces[i].equals(interfaceClass)){
				result = true;
				break;
			}
		}
		
		if(!result){
			Class<?> superclass = inQuestion.getSuperclass();
			if(superclass != null){
				result = implementsInterface(superclass, interfaceClass);
			}
		}
		
		return result;
	}
	
	public static void implementsInterfaceAssert(Class<?> src, Class<?> toCheck) throws ClassCastException {
		if(!implementsInterface(src, toCheck)){
			throw new ClassCastException(src.getName() + " does not implement " + toCheck.getName());
		}
	}

	public static String getPackageName(Package toExtract) {
		
		String result = toExtract.getName();
		
		// Keeps the last package segment only: "java.util" gives "util".
		int dotPos = toExtract.getName().lastIndexOf(".");
		if(dotPos != -1){
			result = result.substring(dotPos + 1);
		}
		
		return result;
	}
	
	public static String createMethodSignature(Class<?> ofClass, String methodName){
		// The cast selects the single-type overload, which wraps null in a one-element array, so
		// the result is "pkg.Cls.name(?)" rather than "pkg.Cls.name()".
		return createMethodSignature(ofClass, methodName, (Class<?>) null);
	}
	
	public static String createMethodSignature(Method m){
		return createMethodSignature(m.getDeclaringClass(), m.getName(), m.getParameterTypes());
	}

	public static String methodSignature(Method m){
		return createMethodSignature(m);
	}

	public static String createMethodSignature(Class<?> forClass, Class<?>[] params){
		// A null method name drops the ".name" part, giving a constructor-style string such as
		// "pkg.Cls(int)".
		return createMethodSignature(forClass, null, params);
	}
	
	public static String createMethodSignature(Class<?> inClass,
			String methodName, Class<?> type) {
		return createMethodSignature(inClass, methodName, new Class<?>[]{type});
	}

	public static String createMethodSignature(Class<?> forClass,
			String methodName, Class<?>[] params) {

		String paramStr = "";
		if(params != null){
			for(int i = 0; i < params.length; i++){
				if(params[i] != null){
					paramStr = paramStr + params[i].getName();
				} else {
					paramStr = paramStr + "?";
				}

				// The separator goes only between entries: [int, null] gives "int, ?".
				if((i + 1) < params.length){
					paramStr = paramStr + ", ";
				}
			}
		}

		return forClass.getName() + (methodName != null ? "." + methodName : "") + "(" + paramStr + ")";
	}

	public static String getShorterClassName(Class<?> currClass) {

		String className = ClassUtil.getShortClassName(currClass);

		// Comparing in upper case strips both "FooImpl" and "FooIMPL" to "Foo".
		if(className.toUpperCase().endsWith("IMPL")){
			className = className.substring(0, className.length() - 4);
		}

		return className;
	}

	public static String getClasspathLong() {
		String cp = System.getProperty("java.class.path");

		// Each separator is followed by a newline and tab, and the first entry gets a leading tab:
		// "a.jar:b.jar" becomes "\ta.jar:\n\tb.jar".
		if (Util.isWindows()) {
			cp = "\t" + cp.replaceAll("\\;", "\\;\n\t");
		} else {
			cp = "\t" + cp.replaceAll("\\:", "\\:\n\t");
		}

		return cp;
	}

	public static String createMethodSignature(Constructor<?> c) {
		return createMethodSignature(c.getDeclaringClass(), c.getParameterTypes());
	}

	public static String constructorToString(Class<?> toConstruct, Class<?>[] params){
		String result = toConstruct.getName() + "(";

		for(int i = 0; i < params.length; i++){
			result += params[i].getName();
			if(i < params.length - 1){
				result += ", ";
			}
		}

		result += ")";

		return result;
	}

	public static URL getLoadLocation(Class<?> aClass) {

		// The binary name maps straight to a resource path: "a.b.C$D" becomes "a/b/C$D.class".
		String res = aClass.getName().replace(".", "/") + ".class";

		// Classes of the bootstrap loader have no loader; the system loader finds their resources.
		return aClass.getClassLoader() != null ? aClass.getClassLoader().getResource(res) : ClassLoader.getSystemResource(res);
	}

	/**
	 * Same formatting as the three-argument form but with no class prefix.
	 */
	public static String createMethodSignature(String methodName, Class<?>[] params) {
		String paramStr = "";
		if(params != null){
			for(int i = 0; i < params.length; i++){
				if(params[i] != null){
					paramStr = paramStr + params[i].getName();
				} else {
					paramStr = paramStr + "?";
				}

				if((i + 1) < params.length){
					paramStr = paramStr + ", ";
				}
			}
		}

		return methodName + "(" + paramStr + ")";
	}
	
	public static Class<?> getMainClass(){
		if(mainClass != null){
			return mainClass;
		}
	
		// the main class is the one whose main method sits at the bottom of a thread's stack
		Collection<StackTraceElement[]> stacks = Thread.getAllStackTraces().values();
		for(StackTraceElement[] currStack : stacks){
			// A thread can report no frames, and reading index length - 1 would then fail.
			if(currStack.length == 0){ continue; }
			StackTraceElement lastElem = currStack[currStack.length - 1];
			
			// The first matching thread wins, and the order of Thread.getAllStackTraces is not
			// defined.
			if(lastElem.getMethodName().equals("main")){
				try {
					String mainClassName = lastElem.getClassName();
					mainClass = Class.forName(mainClassName);
					return mainClass;
				} catch (ClassNotFoundException e) {
					// A failed load is printed and the scan moves on; null is returned if no
					// thread matches.
					e.printStackTrace();
				}
			}
		}
	
		return null;
	}

	public static JarFile getMainJar() {
		Class<?> mClass = ClassUtil.getMainClass();
		if(mClass == null){ return null; }
			
		try {
			// The simple name resolves against the class's own package; only a class loaded from a
			// jar gives a JarURLConnection, so a class in a directory yields null.
			URL mClassURL = mClass.getResource(mClass.getSimpleName() + ".class");
			URLConnection urlConn = mClassURL.openConnection();
			if(!(urlConn instanceof JarURLConnection)){ return null; }
			return ((JarURLConnection)urlConn).getJarFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
	}
}
