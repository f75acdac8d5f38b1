/*
 * Records and looks up tag-to-class-name registrations. add appends lines to the local file and
 * clear empties it; every lookup rereads the local file and each packaged list, keeps lines whose
 * tag matches, and loads those classes through the context class loader. Instantiation then calls
 * each concrete class's no-argument constructor. A class that fails to load or construct is logged
 * and skipped, so callers get a shorter list instead of an exception.
 */
package ca.pelvirex.java.resource;

import ca.pelvirex.java.annotations.Register;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The registry of {@link Register} tags: one "tag:className" per line, read from the local
 * etc/resources.list and from every META-INF/etc/resources.list on the class path.
 */
public class ResourceValue {

	private static final Logger log = Logger.getLogger(ResourceValue.class);

	private static final String LOCAL_FILE = "etc/resources.list";
	private static final String RESOURCE = "META-INF/etc/resources.list";

	private final String tag;
	private final String className;

	public ResourceValue(String tag, String className)	{

		this.tag = tag;
		this.className = className;

	}

	@Override
	public String toString()	{

		return tag + ":" + className;

	}

	/**
	 * Truncates only the local file; packaged lists are untouched, so their registrations still
	 * apply.
	 */
	public static void clear() throws IOException	{

		write(new ArrayList<ResourceValue>(), false);

	}

	public static void add(List<ResourceValue> values) throws IOException	{

		write(values, true);

	}

	/**
	 * The writer uses the platform default charset, while packaged lists are read as UTF-8;
	 * non-ASCII names may differ between the two.
	 */
	private static void write(List<ResourceValue> values, boolean append) throws IOException	{

		File local = new File(LOCAL_FILE);
		local.getAbsoluteFile().getParentFile().mkdirs();
		FileWriter out = new FileWriter(local, append);
		try	{

			for(ResourceValue curr : values)
				out.write(curr + "\n");

		}
		finally	{

			out.close();

		}

	}

	/**
	 * Every registered value, local file first, duplicates dropped, order kept.
	 */
	private static Set<String> readAll()	{

		// LinkedHashSet keeps first-seen order and drops identical trimmed lines, so the same
		// registration in the local file and a jar yields one class.
		Set<String> lines = new LinkedHashSet<String>();
		try	{

			File local = new File(LOCAL_FILE);
			if(local.exists())
				read(new FileReader(local), lines);
			// Every resource with this name on the loader's path is read, one per jar or
			// directory.
			Enumeration<URL> urls = getLoader().getResources(RESOURCE);
			while(urls.hasMoreElements())
				read(new InputStreamReader(urls.nextElement().openStream(), "UTF-8"), lines);

		}
		catch (IOException e)	{

			log.error("Error reading registered resource values", e);

		}
		return lines;

	}

	private static void read(Reader from, Set<String> into) throws IOException	{

		BufferedReader in = new BufferedReader(from);
		try	{

			String line;
			while((line = in.readLine()) != null)	{

				int pos = line.indexOf('#');
				if(pos > -1)	line = line.substring(0, pos);
				line = line.trim();
				// Keeps only lines with a colon after at least one character: "mapped:a.B" passes,
				// ":a.B" and "a.B" are dropped; this guarantees getClassNames finds a colon.
				if(line.indexOf(':') > 0)	into.add(line);

			}

		}
		finally	{

			in.close();

		}

	}

	private static ClassLoader getLoader()	{

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		return (loader != null)?loader:ResourceValue.class.getClassLoader();

	}

	private static String getTag(Class<?> type)	{

		Register reg = type.getAnnotation(Register.class);
		// A type with @Register("mapped") gives "mapped"; an unannotated type, or one with the
		// empty default, gives its simple name, e.g. "Mappings".
		return (reg == null || reg.value().length() == 0)?type.getSimpleName():reg.value();

	}

	private static List<String> getClassNames(String tag)	{

		List<String> names = new ArrayList<String>();
		for(String line : readAll())	{

			int pos = line.indexOf(':');
			// Splits at the first colon and compares the trimmed tag exactly and case-sensitively,
			// e.g. " mapped : a.B" gives "a.B".
			if(line.substring(0, pos).trim().equals(tag))
				names.add(line.substring(pos + 1).trim());

		}
		return names;

	}

	/**
	 * The unchecked cast checks nothing: a listed class that is not a subtype of type is still
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> loadRegisteredClasses(Class<T> type)	{

		List<Class<T>> classes = new ArrayList<Class<T>>();
		for(Class<?> curr : loadClasses(getTag(type)))
			classes.add((Class<T>) curr);
		return classes;

	}

	private static List<Class<?>> loadClasses(String tag)	{

		List<Class<?>> classes = new ArrayList<Class<?>>();
		for(String name : getClassNames(tag))	{

			try	{

				// Loading with initialize=true runs static initializers now; catching Throwable
				// means linkage errors such as a missing dependency also only skip the class.
				classes.add(Class.forName(name, true, getLoader()));

			}
			catch (Throwable e)	{

				log.warn("Could not load registered class: " + tag + ":" + name, e);

			}

		}
		return classes;

	}

	public static <T> List<T> loadRegisteredInstances(Class<T> type)	{

		return instantiateValues(type);

	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> instantiateValues(Class<T> type)	{

		return (List<T>) instantiateValues(getTag(type));

	}

	public static List<Object> instantiateValues(String tag)	{

		List<Object> instances = new ArrayList<Object>();
		for(Class<?> curr : loadClasses(tag))	{

			// Abstract classes and interfaces cannot be constructed, so they are skipped without a
			// log entry.
			if(Modifier.isAbstract(curr.getModifiers()) || curr.isInterface())
				continue;
			try	{

				Constructor<?> con = curr.getDeclaredConstructor();
				// Lets a private no-argument constructor be called; a class with none throws
				// NoSuchMethodException, which is logged and skipped.
				con.setAccessible(true);
				instances.add(con.newInstance());

			}
			catch (Throwable e)	{

				log.warn("Could not instantiate registered class: " + curr.getName(), e);

			}

		}
		return instances;

	}

}
