/*
 * Sets up a class finder that prints each class it reports, together with the file that class came
 * from. It adds system scanning, three type filters and a name prefix, then runs find() and exits.
 */
package test.ca.pelvirex.loader;

import ca.pelvirex.java.loader.ClassFinder;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.File;
import java.io.InputStream;

public class FinderTester {
	public static void main(String[] args) {
		ClassFinder finder = new ClassFinder(new ClassFinder.ClassFinderListener() {
			@Override
			public void onFindClass(Class<?> aClass, File loadedFrom) {
				System.out.println("Matched: " + aClass.getName() + " From: " + loadedFrom);
			}
		});
		finder.includeSystem();
		finder.addDirectSuperClassFilter(PackagerPluginImpl.class);
		finder.addEventualSuperClassFilter(InputStream.class);
		finder.addInterfaceFilter(Runnable.class);
		finder.addPrefix("ca.pelvirex.loader");
		
		finder.find();
		
		// System.exit ends the JVM even if threads started during the search are still running.
		System.exit(0);
	}
}
