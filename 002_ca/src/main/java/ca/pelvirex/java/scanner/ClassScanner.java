/*
 * Finds classes by walking directories of compiled .class files, loading each through this class's
 * loader and offering it to every handler, which filters with canHandle and acts in handle. scan()
 * first calls prime(), a pass with only a RegisterHandler that refreshes the stored ResourceValue
 * registrations. It then runs the main pass with the caller's handlers or, when none were added,
 * with ResourceValue.instantiateValues(ScannerHandler.class). Each pass calls onScanStart on all
 * handlers before the walk and onScanEnd after it.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.ClassUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassScanner {

	/**
	 * Static, so every scanner in the class loader shares it and each distinct path list is primed
	 * once.
	 */
	private static List<String> primedPaths = new ArrayList<String>();
	private static final Logger log = LogManager.declareLogger();

	private List<File> paths;

	private final List<ScannerHandler> handlers = new ArrayList<ScannerHandler>();

	private transient int classNotFounds = 0;

	public ClassScanner()	{

		paths = new ArrayList<File>();

	}

	public void addHandler(ScannerHandler newHandler)	{

		if(!handlers.contains(newHandler))	{

			if(newHandler.getClass().getAnnotation(Deprecated.class) == null)
				handlers.add(newHandler);
			else log.warn("Omitting deprecated scan handler: " + newHandler.getClass().getName());

		}

	}

	public void scan()	{

		prime();

		if(handlers.isEmpty())
			handlers.addAll(ResourceValue.instantiateValues(ScannerHandler.class));

		// Drops the first handler whose class is exactly RegisterHandler, so registration is not
		// redone in the main pass. The break ends iteration right after the removal, avoiding a
		// ConcurrentModificationException.
		for(ScannerHandler h : handlers)	{

			if(h.getClass().equals(RegisterHandler.class))	{

				handlers.remove(h);
				break;

			}

		}

		String hStr = "";
		for(ScannerHandler h : handlers)
			hStr = hStr + h.getClass().getName() + "\n";
		log.info("Discovering using handlers:\n" + hStr);

		doScan();

	}

	public void prime()	{

		// Joins the absolute paths in order, e.g. /a and /b give "prime|/a|/b|", so the same
		// directories listed in another order count as new.
		String primeKey = "prime|";
		for(File curr : getPaths())
			primeKey = primeKey + curr.getAbsolutePath() + "|";

		if(primedPaths.contains(primeKey))
			return;

		List<ScannerHandler> wasHandlers = new ArrayList<ScannerHandler>(handlers);

		handlers.clear();

		// The main handlers are restored in finally even if the pass throws. The key is recorded
		// only after doScan returns, so a failed prime is retried on the next call.
		try	{

			handlers.add(new RegisterHandler());

			doScan();

			primedPaths.add(primeKey);

		}
		finally	{

			handlers.clear();
			handlers.addAll(wasHandlers);

		}

	}

	protected void doScan()	{

		informStart();
			scanForClasses();
		informEnd();

	}

	public void addScanPath(File directory)	{

		if(paths == null)
			paths = new ArrayList<File>();
		if(directory.isDirectory())
			paths.add(directory);
		else log.warn("Expected directory: " + directory.getAbsolutePath());

	}

	protected void informStart()	{

		for(ScannerHandler curr : handlers)	{

			try	{

				curr.onScanStart();

			}
			catch (Exception e)	{

				log.error(e.getMessage(), e);

			}

		}

	}

	protected void informEnd()	{

		for(ScannerHandler curr : handlers)	{

			try	{

				curr.onScanEnd();

			}
			catch (Exception e)	{

				log.error(e.getMessage(), e);

			}

		}

	}

	protected void informScanned(Class<?> currClass)	{

		for(ScannerHandler curr : handlers)	{

			try	{

				// Catches Throwable, so even a linkage error from one handler leaves the other
				// handlers and the rest of the scan running.
				if(curr.canHandle(currClass))	curr.handle(currClass);

			}
			catch (Throwable e)	{

				log.error(e.getMessage(), e);

			}

		}

	}

	protected void scanForClasses()	{

			classNotFounds = 0;
			for(File path : getPaths())
				scanDir(path, "");
			if(classNotFounds > 0)	System.err.println("There were " + classNotFounds + " classes not found." +
					"  Ensure the classes on on the classpath:\n" + ClassUtil.getClasspathLong());

	}

	public List<File> getPaths()	{

		// With no paths added, falls back to build/java, else build, relative to the working
		// directory. The result is not stored, so a later addScanPath replaces the fallback
		// entirely; if neither directory exists the list is empty and nothing is scanned.
		if(paths.isEmpty())	{

			List<File> tpaths = new ArrayList<File>();

			File buildDir = new File("build/java");
			if(buildDir.exists())
				tpaths.add(buildDir);
			else	{

				buildDir = new File("build");
				if(buildDir.exists())
					tpaths.add(buildDir);
				else log.warn("No build directory found: " + buildDir.getAbsolutePath() + ".  Skipping scan.");

			}

			return tpaths;
		}
		else return paths;

	}

	private void scanDir(File currDir, String pkgName)	{

		log.debug("Scanning: " + currDir.getAbsolutePath());
		File[] files = currDir.listFiles();
		for(int i=0; i<files.length; i++)	{

			File curr = files[i];
			String name = curr.getName();

			if(curr.isDirectory())
				scanDir(curr, pkgName != ""?pkgName + "." + curr.getName():curr.getName());
			else if(name.toUpperCase().endsWith(".CLASS"))	{

				// Directory names form the package, so com/x/Foo$Bar.class loads as com.x.Foo$Bar,
				// its binary name. The six chars removed are the suffix matched case-insensitively
				// above.
				String className = name.substring(0, name.length() - 6);
				className = (pkgName == ""?"":pkgName + ".") + className;
				Class<?> currClass;
				try {

					currClass = ClassScanner.class.getClassLoader().loadClass(className);
					informScanned(currClass);
					currClass = null;

				}
				catch(java.lang.NoClassDefFoundError e)	{
					System.err.println("No class def: " + className + ". Skipping.");
					e.printStackTrace(System.err);
				}
				catch	(java.lang.ClassNotFoundException e) {
					System.err.println("Class not found: " + className + ". Skipping.");
					classNotFounds++;
				}

			}

		}

	}

	public void addHandlers(List<ScannerHandler> handlers)	{

		this.handlers.addAll(handlers);

	}

}
