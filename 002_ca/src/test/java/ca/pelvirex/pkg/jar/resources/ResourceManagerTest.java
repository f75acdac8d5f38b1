/*
 * Checks the ResourceManager index over jars that carry META-INF/etc/resource_files.list, in a
 * child JVM with the jars on its class path. Without arguments, main prints lookups and the item
 * tree for indexOverridesAndListing. With a jar path, main checks an override beside the jar and
 * isLocal, rewrites the jar with one more entry and polls until the index finds it.
 * fileMonitorAndMimeTypes checks that deleting a watched file reaches the listener and that MIME
 * types follow the extension, upper case included.
 */
package ca.pelvirex.pkg.jar.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.test.ChildJvm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index over a jar packaged as ResourcesPlugin does, run from an application folder in a
 * child JVM with the jar on its class path.
 */
public class ResourceManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static void main(String[] args) throws Exception {
		if(args.length > 0) {
			// The only b.txt outside the jar lies in lib/web beside it, so that file alone is
			// listed.
			System.out.println("b=" + ResourceManager.getResources("web/b.txt"));
			// l.txt sits in the working folder li; b.txt comes from lib, whose name starts with li
			// but lies outside it.
			System.out.println("local=" + ResourceManager.getResourceEntry("web/l.txt").isLocal() + " "
					+ ResourceManager.getResourceEntry("web/b.txt").isLocal());
			// Rewrites the jar on the child's class path with a listing that adds web/n.txt.
			writeJar(new File(args[0]), "META-INF/etc/resource_files.list", "web/a.txt:1:0\nweb/b.txt:1:0\nweb/n.txt:1:0\n",
					"WEB-INF/web/n.txt", "n");
			// Polls up to 50 times at 100 ms, about 5 s, for the rewritten jar to be indexed.
			for(int i = 0; i < 50 && ResourceManager.getResource("web/n.txt") == null; i++) {
				Thread.sleep(100);
			}
			System.out.println("n=" + ResourceManager.getResource("web/n.txt"));
			return;
		}
		System.out.println("a=" + ResourceManager.getResource("web/a.txt"));
		System.out.println("b=" + ResourceManager.getResources("web/img/b.png"));
		System.out.println("c=" + ResourceManager.getResource("web/img/deep/c.css"));
		// null asks for the top-level items.
		List<ResourceItem> root = ResourceManager.getResourceItems(null);
		// The root holds only web, so its first item is the web container.
		List<ResourceItem> web = ((ResourceContainer) root.get(0)).getContained();
		System.out.println("root=" + root.size() + " " + root.get(0).getName());
		for(ResourceItem item : web) {
			System.out.println("web: " + item.getPath() + " " + item.getName());
		}
		// Second item inside img, after the deep folder the listing puts first.
		System.out.println("img=" + ((ResourceContainer) web.get(0)).getContained().get(1).getPath());
	}

	@Test
	public void indexOverridesAndListing() throws Exception {
		File jar = new File(tmp.newFolder("lib"), "pelvirex-core.jar");
		File other = new File(jar.getParentFile(), "other.jar");
		// The core jar lists all three files; other.jar lists only b.png, so that name has two jar
		// sources.
		String[][] contents = {{"META-INF/etc/resource_files.list", "web/a.txt:3:0\nweb/img/b.png:3:0\nweb/img/deep/c.css:3:0\n",
				"WEB-INF/web/a.txt", "jar", "WEB-INF/web/img/b.png", "png", "WEB-INF/web/img/deep/c.css", "css"},
				{"META-INF/etc/resource_files.list", "web/img/b.png:3:0\n", "WEB-INF/web/img/b.png", "oth"}};
		writeJar(jar, contents[0]);
		writeJar(other, contents[1]);
		File app = tmp.newFolder("app");
		new File(app, "web").mkdirs();
		// A web/a.txt in the working folder must win over the copy in the jar.
		Files.write(new File(app, "web/a.txt").toPath(), "local".getBytes());
		// A folder beside the application named after the jar without "pelvirex-" overrides too.
		new File(tmp.getRoot(), "core/web/img").mkdirs();
		Files.write(new File(tmp.getRoot(), "core/web/img/b.png").toPath(), "dev".getBytes());

		// Test classes plus both jars on the class path, with app as the working folder.
		ChildJvm r = ChildJvm.run(app, Arrays.asList("-cp", System.getProperty("java.class.path") + File.pathSeparator + jar + File.pathSeparator + other),
				ResourceManagerTest.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		// Canonical URIs, matching what the child prints; a folder's URI ends in a slash, so root
		// + app/... joins cleanly.
		String root = tmp.getRoot().getCanonicalFile().toURI().toString();
		String inJar = "jar:" + jar.getCanonicalFile().toURI() + "!/WEB-INF/";
		assertTrue(r.out, r.out.contains("a=" + root + "app/web/a.txt\n"));
		// Expected order: the core folder beside the application, then pelvirex-core.jar, then
		// other.jar.
		assertTrue(r.out, r.out.contains("b=[" + root + "core/web/img/b.png, " + inJar + "web/img/b.png, jar:" + other.getCanonicalFile().toURI()
				+ "!/WEB-INF/web/img/b.png]\n"));
		assertTrue(r.out, r.out.contains("c=" + inJar + "web/img/deep/c.css\n"));
		// Folders show paths ending in a slash and come before files within web.
		assertTrue(r.out, r.out.contains("root=1 web\nweb: web/img/ img\nweb: web/a.txt a.txt\nimg=web/img/b.png\n"));
	}

	private static void writeJar(File jar, String... entries) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for(int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
	}

	/**
	 * A later path of a listing finds its override beside the jar, an entry in a sibling folder whose
	 * name starts with the working folder's is not local, and a rewritten jar is indexed again.
	 */
	@Test
	public void overrideBesideJarAndReindex() throws Exception {
		File jar = new File(tmp.newFolder("lib"), "x.jar");
		writeJar(jar, "META-INF/etc/resource_files.list", "web/a.txt:1:0\nweb/b.txt:1:0\n", "WEB-INF/web/a.txt", "a", "WEB-INF/web/b.txt", "b");
		new File(tmp.getRoot(), "lib/web").mkdirs();
		Files.write(new File(tmp.getRoot(), "lib/web/b.txt").toPath(), "beside".getBytes());
		// Named li so that the sibling lib starts with the working folder's name.
		File app = tmp.newFolder("li");
		new File(app, "web").mkdirs();
		Files.write(new File(app, "web/l.txt").toPath(), "local".getBytes());

		ChildJvm r = ChildJvm.run(app, Arrays.asList("-cp", System.getProperty("java.class.path") + File.pathSeparator + jar),
				ResourceManagerTest.class.getName(), jar.getPath());
		assertEquals(r.toString(), 0, r.exit);
		String root = tmp.getRoot().getCanonicalFile().toURI().toString();
		assertTrue(r.out, r.out.contains("b=[" + root + "lib/web/b.txt]\nlocal=true false\n"));
		assertTrue(r.out, r.out.contains("n=jar:" + jar.getCanonicalFile().toURI() + "!/WEB-INF/web/n.txt\n"));
	}

	@Test
	public void fileMonitorAndMimeTypes() throws Exception {
		File watched = tmp.newFile("a.txt");
		BlockingQueue<Event> events = new ArrayBlockingQueue<Event>(5);
		// The queue holds 5 events; add throws once it is full.
		FileMonitor.createFor((notifier, event) -> events.add(event), watched);
		watched.delete();
		assertEquals(watched, ((FileMonitor.FileChangeEvent) events.poll(5, TimeUnit.SECONDS)).changed);

		assertEquals("text/html", MimeTypeManager.getMimeTypeFor("web/index.html").toString());
		// An upper-case extension still maps to image/png.
		assertEquals("image/png", MimeTypeManager.getMimeTypeFor(new File("b.PNG")).toString());
	}
}
