/*
 * Scans the class path, and optionally the JDK's own classes, for classes that pass a set of
 * configurable filters, and reports each match to a listener. The builder-style add and include
 * methods set the filters before find is called. find collects the jars and directories to scan
 * and walks each one, and matchClass applies the filters to every class name found. Filters
 * combine with AND, while the values inside one filter combine with OR, so a class must match some
 * prefix, some interface and some superclass whenever each of those lists is non-empty.
 */
package ca.pelvirex.java.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

public class ClassFinder {
	private final List<Class<?>> interfaces = new ArrayList<Class<?>>();
	private final List<Class<?>> eventualSuperClasses = new ArrayList<Class<?>>();
	private final List<Class<?>> directSuperClasses = new ArrayList<Class<?>>();
	private final List<String> prefixes = new ArrayList<String>();
	private final ClassFinderListener listener;
	private boolean isEmpty;
	private boolean includeSystem = false;
	/**
	 * Counts every candidate class name across all calls to find, and is never reset.
	 */
	private int count = 0;
	private boolean includeInternal = false;

	public ClassFinder(ClassFinderListener listener) {
		this.listener = listener;
	}

	public ClassFinder includeSystem() {
		includeSystem = true;
		return this;
	}

	public ClassFinder includeInternal() {
		includeInternal = true;
		return this;
	}

	public ClassFinder addPrefix(String prefix) {
		prefixes.add(prefix);
		return this;
	}

	public ClassFinder addInterfaceFilter(Class<?> mustImplement) {
		if (!Modifier.isInterface(mustImplement.getModifiers())) {
			throw new RuntimeException("Expected interface: " + mustImplement.getName());
		}
		this.interfaces.add(mustImplement);
		return this;
	}

	public ClassFinder addEventualSuperClassFilter(Class<?> eventualSuperClass) {
		eventualSuperClasses.add(eventualSuperClass);
		return this;
	}

	public ClassFinder addDirectSuperClassFilter(Class<?> directSuperClass) {
		directSuperClasses.add(directSuperClass);
		return this;
	}

	public void find() {
		isEmpty = interfaces.isEmpty() && eventualSuperClasses.isEmpty() && directSuperClasses.isEmpty() && prefixes.isEmpty();
		System.out.print("Finding classes");
		System.out.flush();
		List<String> items = new ArrayList<String>();
		if (includeSystem) {
			// Only Java 8 and earlier JVMs set this property; later ones keep the JDK's classes in the
			// runtime image.
			String bootPath = System.getProperty("sun.boot.class.path");
			if (bootPath == null) {
				try {
					processRuntimeImage();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				for (String curr : bootPath.split(File.pathSeparator)) {
					items.add(curr);
				}
			}
		}
		// Entries that are neither an existing .jar file nor a directory, such as a missing path,
		// are skipped silently.
		for (String curr : System.getProperty("java.class.path").split(File.pathSeparator)) {
			items.add(curr);
		}
		for (String item : items) {
			File currFile = new File(item);
			if (currFile.isFile() && currFile.getName().toUpperCase().endsWith(".JAR")) {
				try {
					processJar(currFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (currFile.isDirectory()) {
				processClassDir("", currFile);
			}
		}
	}

	private void processClassDir(String pkgName, File currDir) {
		for (File curr : currDir.listFiles()) {
			if (curr.isFile() && curr.getName().endsWith(".class")) {
				// The six characters removed are ".class", and pkgName accumulates one "dir." per
				// level, so root/com/x/Foo.class becomes com.x.Foo.
				String en = pkgName + curr.getName().substring(0, curr.getName().length() - 6);
				matchClass(en,curr);
			} else if (curr.isDirectory()) {
				processClassDir(pkgName + curr.getName() + ".", curr);
			}
		}
	}

	private void processJar(File currFile) throws IOException {
		JarInputStream in = new JarInputStream(new FileInputStream(currFile));
		try {
			ZipEntry entry = in.getNextEntry();
			while (entry != null) {
				String en = entry.getName();
				if (en.endsWith(".class")) {
					// A jar entry such as com/x/Foo.class becomes com.x.Foo.
					en = en.substring(0, en.length() - 6).replace("/", ".");
					matchClass(en, currFile);
				}
				entry = in.getNextEntry();
			}
		} finally {
			in.close();
		}
	}

	private void processRuntimeImage() throws IOException {
		File imageFile = new File(System.getProperty("java.home"), "lib/modules");
		Path modules = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules");
		for (Iterator<Path> it = Files.walk(modules).iterator(); it.hasNext();) {
			Path curr = it.next();
			// module-info.class describes a module and names no class.
			if (curr.getNameCount() > 2 && curr.toString().endsWith(".class") && !curr.endsWith("module-info.class")) {
				// For example, /modules/java.base/java/io/File.class becomes java.io.File.
				String en = curr.subpath(2, curr.getNameCount()).toString();
				// Requiring more than two name elements skips /modules itself and the per-module
				// directories, which hold no class files directly.
				matchClass(en.substring(0, en.length() - 6).replace("/", "."), imageFile);
			}
		}
	}

	private void dumpStatus(){
		count++;
		// Prints one dot per hundred candidate names, counted before any filter runs.
		if(count % 100 ==0){
			System.out.print(".");
			System.out.flush();
		}
	}

	private void matchClass(String cn, File currFile) {
		dumpStatus();
		boolean found = true;
		// Matching is a plain startsWith, so the prefix "java" also accepts javax.swing and other
		// names that merely begin with those letters.
		if (!prefixes.isEmpty()) {
			found = false;
			for (String prefix : prefixes) {
				if (cn.startsWith(prefix)) {
					found = true;
				}
			}
		}
		// A "$" marks a nested or anonymous class, and those are skipped unless includeInternal
		// was called.
		if(!includeInternal && cn.contains("$")){
			return;
		}
		if (!found) {
			return;
		}
		Class<?> aClass = null;
		try {
			// Class.forName loads and initializes the class with this class's loader. Catching
			// Throwable covers linkage errors as well, so a class that cannot load is printed and
			// skipped without ending the scan.
			aClass = Class.forName(cn);
		} catch (Throwable e) {
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
			return;
		}
		if (found && !interfaces.isEmpty()) {
			found = false;
			for (Class<?> must : interfaces) {
				// getInterfaces lists only the interfaces the class declares itself, so a class
				// that inherits a required interface from a superclass does not match this filter.
				for (Class<?> has : aClass.getInterfaces()) {
					if (has.equals(must)) {
						found = true;
					}
				}
			}
		}
		if (found && !directSuperClasses.isEmpty()) {
			found = false;
			for (Class<?> must : directSuperClasses) {
				// For a class with no superclass, such as Object or an interface, getSuperclass
				// returns null and the class never matches this filter.
				if (aClass.getSuperclass() != null) {
					if (aClass.getSuperclass().equals(must)) {
						found = true;
					}
				}
			}
		}
		if (found && !eventualSuperClasses.isEmpty()) {
			found = false;
			for (Class<?> must : eventualSuperClasses) {
				// The walk begins at the class itself, so a class listed as an eventual superclass
				// matches itself, and it stops at the first match or at the top of the chain.
				for (Class<?> curr = aClass; curr != null && !found; curr = curr.getSuperclass()) {
					if (curr.equals(must)) {
						found = true;
						break;
					}
				}
			}
		}
		if (found) {
			// For a jar, currFile is the jar; for the runtime image, lib/modules; otherwise it is the
			// .class file.
			listener.onFindClass(aClass, currFile);
		}
	}

	public interface ClassFinderListener {
		void onFindClass(Class<?> aClass, File loadedFrom);
	}
}
