package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This is a lazily built singleton index from resource path to entry chain. Local files and
 * sibling directories take precedence over jar contents, and file monitors keep the index current.
 */
public class ResourceManager implements Listener {

	/**
	 * This handler drops the entry once its file is gone, leaving the entry it hid in its place.
	 * Edits need no action, because ResourceEntry reads size and time from the file live.
	 */
	public class ResourceChangeHandler implements Listener {

		private final ResourceEntry entry;

		public ResourceChangeHandler(ResourceEntry entry) {
			this.entry = entry;
		}

		@Override
		public boolean onEvent(Object notifier, Event event) {
			if(event instanceof FileMonitor.FileChangeEvent) {
				FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent)event;
				File changed = evt.changed;
				if(changed.exists()) {
					//All good
				} else if(resourceByPath.get(entry.getPath()) == entry) {
					resources.remove(entry);
					if(entry.getOverriden() != null) {
						resourceByPath.put(entry.getPath(), entry.getOverriden());
					} else {
						resourceByPath.remove(entry.getPath());
					}
				}
			}
			return false;
		}

	}

	/**
	 * On a jar change, this drops every entry whose location starts with prefix, then reindexes
	 * from the jar's etc/resource_files.list.
	 */
	public class JarModifyHander implements Listener {

		private final String prefix;

		public JarModifyHander(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean onEvent(Object notifier, Event event) {
			if(event instanceof FileMonitor.FileChangeEvent) {
				FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent)event;
				File changedJar = evt.changed;
				try {
					/*
					 * The jar was modified => remove all ResourceEntry's from the given jar from the resources, then reload the listings from inside the jar.
					 */
					List<ResourceEntry> entries = new ArrayList<ResourceEntry>(resourceByPath.values());
					List<ResourceEntry> toDel = new ArrayList<ResourceEntry>();
					for(ResourceEntry curr : entries) {
						if(curr.getLocation().toString().startsWith(prefix)) {
							toDel.add(curr);
						}
					}
					// The list may already have been cleared by ReloadCounter; the map is updated
					// either way.
					if(resources != null) {
						resources.removeAll(toDel);
					}
					for(ResourceEntry curr : toDel) {
						resourceByPath.remove(curr.getPath());
					}
					URL toReload = new URL(prefix+"/META-INF/"+"etc/resource_files.list");
					List<ResourceEntry> reloaded = ResourceUtil.getContents(toReload);
					for(ResourceEntry curr : reloaded) {
						indexResource(curr);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;

		}
	}

	/**
	 * This waits about 5 seconds and then clears the entry list so the next _getResourceEntries
	 * rebuilds it. The countdown is a shared field, so creating a counter restarts the wait for
	 * every running counter.
	 */
	public class ReloadCounter extends Thread {

		public ReloadCounter() {
			reloadCountdown = 5;
			reloaded  = false;
		}

		public void run() {
			while(reloadCountdown > 0) {
				try {
					Thread.currentThread();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reloadCountdown--;
			}
			if(!reloaded) {
				reloaded = true;
				// Only the list is cleared. resourceByPath keeps serving lookups until
				// _getResourceEntries replaces both.
				resources = null;
				log.info("Resources will be refetched on next request");
			}
		}

	}

	private int reloadCountdown;
	private boolean reloaded = false;

	private static final Logger log = Logger.getLogger(ResourceManager.class);

	private static ResourceManager instance;
	/**
	 * The instance is created on first use; a failing init surfaces as a RuntimeException.
	 */
	private static ResourceManager getInstance() {
		if(instance == null) {
			instance = new ResourceManager();
			try {
				instance.init();
			} catch (IOException e) {
				throw new RuntimeException("Error initializing resource manager.",e);
			}
		}
		return instance;
	}

	private transient List<ResourceEntry> resources;
	private transient Map<String, ResourceEntry> resourceByPath;
	private final transient List<File> monitoredJars = new ArrayList<File>();;

	protected void init() throws IOException {

	}

	public static URL getResource(String path) {
		return getInstance()._getResource(path);
	}

	private URL _getResource(String path) {
		ResourceEntry info = _getResourceEntry(path);
		if(info == null) {
			return null;
		}
		return info.getLocation();
	}

	public static List<URL> getResources(String path) {
		return getInstance()._getResources(path);
	}

	private List<URL> _getResources(String path) {
		List<URL> results = new ArrayList<URL>();
		// The chain is walked from the preferred location down to the one it hides.
		for(ResourceEntry curr = _getResourceEntry(path); curr != null; curr = curr.getOverriden()) {
			results.add(curr.getLocation());
		}
		return results;
	}

	public static List<ResourceEntry> getResourceEntries() throws IOException {
		return getInstance()._getResourceEntries();
	}

	/**
	 * URLs are indexed in orderedURLs order, so for a duplicate path the first entry is the map
	 * value and later ones hang below it. The list is a snapshot of the map values in path order.
	 */
	private List<ResourceEntry> _getResourceEntries() {
		if(resources == null) {
			resourceByPath = new TreeMap<String, ResourceEntry>();
			ResourceUtil.ResourceContents cnts = ResourceUtil.getAllContents(this);
			for(URL curr : cnts.orderedURLs) {
				List<ResourceEntry> currCnts = cnts.contentsByURL.get(curr);
				for(ResourceEntry origCnt : currCnts) {
					indexResource(origCnt);
				}
			}
			resources = new ArrayList<ResourceEntry>(resourceByPath.values());
		}
		return resources;
	}

	private void indexResource(ResourceEntry origCnt) {
		ResourceEntry currCnt = origCnt;
		if(currCnt == null) {
			return;
		}
		/*
		 * Swap to our local version if present
		 */
		String path = currCnt.getPath();
		if(path == null) {
			return;
		}
		ResourceEntry parent =  resourceByPath.get(path);
		/*
		 * Look for overrides of a jar entry in:
		 * 1) a sibling directory named after the jar (with and without the part up to the first dash)
		 * 2) the local file
		 * If the path is already known, the result is chained below the known entry.
		 */
		String locStr = origCnt.getLocation().toString();
		if(locStr.startsWith("jar:file:")) {
			// Example: cwd /x/run and jar:file:/x/lib/app-core.jar!/web/a.js lead to checks of
			// /x/app-core/web/a.js, then /x/core/web/a.js. If both exist, the second is outermost.
			// A jar location with no "/" before the name gets no sibling check.
			int pos = locStr.indexOf(".jar!/");
			if(pos > -1) {
				String name = locStr.substring("jar:file:".length(), pos);
				pos = name.lastIndexOf("/");
				if(pos > -1) {
					name = name.substring(pos+1);
					List<String> names = new ArrayList<String>();
					names.add(name);
					pos = name.indexOf("-");//also try the name without the part up to the first dash
					if(pos > -1) {
						names.add(name.substring(pos+1));
					}
					File parentDir;
					try {
						parentDir = new File(".").getCanonicalFile().getParentFile();
					} catch (IOException e1) {
						log.warn("Error getting file", e1);
						// If the working directory cannot be resolved, this entry is not indexed
						// at all.
						return;
					}
					for(String dirName : names) {
						String overrideFileName = dirName+"/"+currCnt.getPath();
						File overrideFile = new File(parentDir,overrideFileName);
						if(overrideFile.exists()) {
							ResourceEntry tr = new ResourceEntry(currCnt.getPath(),overrideFile);
							tr.setOverriden(currCnt);
							currCnt = tr;
						}
					}
				}
			}
		}

		// A file at the same relative path under the working directory always ends up at the top
		// of the chain.
		File overrideFile = new File(origCnt.getPath());
		if(overrideFile.exists()) {
			ResourceEntry tr = new ResourceEntry(origCnt.getPath(),overrideFile);
			tr.setOverriden(currCnt);
			currCnt = tr;
		}
		String loc = currCnt.getLocation().toString(); 
		if(loc.startsWith("jar:file:")) {
			int pos = loc.indexOf("!");
			// 4 is the length of "jar:". Each jar gets at most one monitor, which drops the entries
			// whose location starts with the jar's part up to the "!".
			File jarFile = new File(URI.create(loc.substring(4, pos)).getPath());
			if(!monitoredJars.contains(jarFile)) {
				/*
				 * We create a listener to the jar file which will reload the jar lists if changed
				 */
				FileMonitor.createFor(new JarModifyHander(loc.substring(0, pos + 1)), jarFile);
				monitoredJars.add(jarFile);
			}
		} else if(loc.startsWith("file:")) {
			File asFile = new File(loc.substring(5));
			if(asFile.exists()) {
				FileMonitor.createFor(new ResourceChangeHandler(currCnt), asFile);
			} else {
				if(loc.contains("login/index.js")) {
					log.debug("break");
				}
				// Example: file:/p/META-INF/etc/resource_files.list!/web/a.js resolves to
				// /p/web/a.js, which then overrides the entry if it exists.
				String fn = loc.substring(5);
				if(fn.contains("!")) {
					String resListFN = fn.substring(0, fn.indexOf("!"));
					if(new File(resListFN).exists()) {
						int pos = resListFN.indexOf("/META-INF");
						if(pos > -1) {
							String resFile = resListFN.substring(0,pos)+fn.substring(fn.indexOf("!")+1);
							overrideFile = new File(resFile);
							if(overrideFile.exists()) {
								ResourceEntry tr = new ResourceEntry(origCnt.getPath(),overrideFile);
								tr.setOverriden(currCnt);
								currCnt = tr;
							}
						}
					}
				}				    		
			}
		}

		// If the path is already known, the new chain is hung at the end of the known entry's
		// chain, so lists read earlier take precedence.
		if(parent == null) {
			resourceByPath.put(currCnt.getPath(), currCnt);
		} else {
			while(parent.getOverriden() != null) {
				parent = parent.getOverriden();
			}
			parent.setOverriden(currCnt);
		}
	}

	public static ResourceEntry getResourceEntry(String path) {
		return getInstance()._getResourceEntry(path);
	}

	/**
	 * The lookup order is: a file under the working directory, then a file: URL from the class
	 * loader, then the index. Paths ending in "/" always give null, and the first two hits are
	 * built anew on every call.
	 */
	private ResourceEntry _getResourceEntry(String resourcePath) {
		if(resourceByPath == null) {
			_getResourceEntries();
		}
		if(resourcePath.endsWith("/")) {
			return null;
		}

		if(resourcePath.contains("plugins/plugins.list")) {
			log.debug("break");
		}

		//FIRST: see if we have a local file that exist
		File local = new File(resourcePath);
		ResourceEntry info = null;
		if(local.exists() && local.isFile()) {
			/*
			 * We DO have a local file, so return that!
			 */
			return new ResourceEntry(resourcePath, local);
		}
		//SECOND: get the url from the class loader
		URL resURL = this.getClass().getClassLoader().getResource(resourcePath);
		if(resURL != null) {
			/*
			 * If the file is local, then we want to grab it b/c the others _should_ be from jars
			 */
			if(resURL.getProtocol().equals("file")) {
				// The path is taken as it stands after the scheme, with no URL decoding.
				String rest = resURL.toString().substring("file:".length());
				File asFile = new File(rest);
				if(asFile.exists() && asFile.isFile()) {
					return new ResourceEntry(resourcePath, asFile);
				}
			}
		}

		//THIRD get the resource list.
		ResourceEntry info2 = resourceByPath.get(resourcePath);

		/*
		 * if the info does exist locally, then let's set the override - otherwise - just use what we have!
		 */
		if(info != null && info2 != null) {
			info.setOverriden(info2);
		}
		if(info == null) {
			info = info2;
		}

		if(info == null) {
			if(log.isDebugEnabled()) {
				String msg = "No "+resourcePath+" in:\n";
				Set<String> s = new TreeSet<String>(resourceByPath.keySet());
				for(String path : s) {
					ResourceEntry currE = resourceByPath.get(path);
					msg += "\t"+path+":"+currE.getLocation()+"\n";
				}
				log.debug(msg);
			}

		} else {
			// A stale file entry is replaced by the entry it hid, or removed, and the lookup retried.
			// Each retry finds the next entry of the chain, so the recursion ends.
			if(info.getLocation().getProtocol().equals("file") && !new File(info.getLocation().getPath()).exists()) {
				/*
				 * We have a "stale" location entry - remove it
				 */
				log.warn("Found stale resource entry: "+info.getLocation()+"\n"+
						"Ensure the resource files in the jars are correct.  Perhaps try recreating the jars");
				if(info.getOverriden() != null) {
					resourceByPath.put(info.path, info.getOverriden());
				} else {
					resourceByPath.remove(info.path);
				}
				return _getResourceEntry(resourcePath);
			}
		}
		return info;
	}

	/**
	 * A change event seen by the manager itself schedules a delayed reload.
	 */
	public boolean onEvent(Object notifier, Event event) {
		if(event instanceof FileMonitor.FileChangeEvent) {
			FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent)event;
			log.info(evt.changed.getAbsolutePath()+" changed, scheduling reload");
			ReloadCounter reload = new ReloadCounter();
			reload.start();
		}
		return true;
	}

	/**
	 * @param path
	 * @return a listing of items under the given path.  If null is passed - get the root.
	 * @throws IOException
	 */
	public static List<ResourceItem> getResourceItems(String path) throws IOException {
		return getInstance()._getResourceItems(path);
	}

	public static List<ResourceItem> getRootResourceItems() throws IOException {
		return getInstance()._getResourceItems(null);
	}

	/**
	 * This reads every resource list directly instead of the cached index. Deeper paths collapse
	 * into one container per first segment, and containers come before entries in the result.
	 */
	private List<ResourceItem> _getResourceItems(String path) throws IOException {
		List<ResourceItem> items = new ArrayList<ResourceItem>();
		Map<String, ResourceEntry> entryByPath = new TreeMap<String, ResourceEntry>();
		List<String> branches = new ArrayList<String>();
		Enumeration<URL> urls = ResourceUtil.getResourceContentsURLs();
		while(urls.hasMoreElements()) {
			URL url = urls.nextElement();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
				List<ResourceUtil.ResourceLine> lines = ResourceUtil.getLinesIn(in, path);
				for(ResourceUtil.ResourceLine line : lines) {
					ResourceEntry entry = line.toEntry(url);
					String epath = entry.getPath();
					if(path != null) {
						// This cuts path.length() characters, so path ends with "/". For example,
						// with "web/", "web/img/b.png" becomes "img/b.png" and yields container
						// "web/img/".
						epath = epath.substring(path.length());
					}
					int pos = epath.indexOf("/");
					if(pos > -1) {
						String containedBranch = epath.substring(0, pos);
						if(!branches.contains(containedBranch)) {
							items.add(new ResourceContainer((path == null ? "" : path) + containedBranch + "/"));
							branches.add(containedBranch);
						}
						continue;
					}
					// A repeated path is added to the end of the chain, so lists read earlier take
					// precedence.
					if(entryByPath.containsKey(entry.getPath())) {
						ResourceEntry curr = entryByPath.get(entry.getPath());
						while(curr.getOverriden() != null) {
							curr = curr.getOverriden();
						}
						curr.setOverriden(entry);
					} else {
						// A local file at the same path is placed above the first listed entry.
						File localFile = new File(entry.getPath());
						if(localFile.exists()) {
							ResourceEntry localEntry = new ResourceEntry(entry.getPath(), localFile);
							localEntry.setOverriden(entry);
							entryByPath.put(entry.getPath(), localEntry);
						} else {
							entryByPath.put(entry.getPath(), entry);
						}
					}
				}
			} catch (IOException e) {
				log.warn("Error reading: "+url,e);
			}
		}
		items.addAll(entryByPath.values());


		return items;
	}
}
