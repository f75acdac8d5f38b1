/*
 * Wraps one class's reflection lookups (methods, constructors, fields, nested classes, interfaces)
 * and memoizes their results, with instances shared through a static per-class registry reached by
 * getCache. Class names carrying an "$$Enhancer" marker are first mapped back to the class they
 * were generated from, both for the registry key and for method parameter types. Method and field
 * searches that miss in the class itself continue in the superclass by asking that class's own
 * cache, so one lookup can fill caches along the whole hierarchy. The construct overloads turn
 * constructor lookup and invocation failures into logged, labelled exceptions.
 */
package ca.pelvirex.java.reflect;

import ca.pelvirex.java.util.ClassUtil;

import com.google.common.cache.CacheBuilder;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReflectionCache<D> {
	/**
	 * Key for methodByKey: a method name plus parameter types, compared by name, then array
	 * length, then class identity of each position.
	 */
	public class MethodKey {
		private final String name;
		private final Class[] params;

		/**
		 * Replaces each entry of the caller's params array in place with its resolved class, so
		 * the caller's array is changed too.
		 */
		public MethodKey(String name, Class[] params) {
			this.name = name;
			this.params = params;
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					params[i] = resolveClassIfProxy(params[i]);
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ReflectionCache.MethodKey)) {
				return false;
			}
			MethodKey key = (MethodKey) obj;
			if (!this.name.equals(key.name)) {
				return false;
			}
			if (key.params.length != this.params.length) {
				return false;
			}
			boolean res = true;
			for (int i = 0; i < this.params.length; i++) {
				// Classes are compared with ==, so two types count as equal only when they are the
				// same Class object, which also means the same class loader.
				res &= this.params[i] == key.params[i];
				if (res != true) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Registry shared by all instances, keyed by resolved Class; entries expire five minutes after
	 * being written and at most 1000 are kept, so a later getCache may build a fresh instance with
	 * empty memos.
	 */
	private static ConcurrentMap<Object, Object> cacheByClass = CacheBuilder
			.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(1000).build().asMap();
	private Long version;
	/**
	 * Set once getVersion has run, so a null version is also remembered and the lookup is not
	 * repeated.
	 */
	private boolean fetchedVersion = false;

	private final Class<D> forClass;
	private final ConcurrentMap<Object, Object> methodByKey;
	private final ConcurrentMap<Object, Object> constructorsByClasses;
	private Constructor<?>[] declaredConstructors;
	private final ConcurrentMap<Object, Object> declaredConstructorsByClasses;
	private Method[] methods;
	private Method[] declaredMethods;
	private Constructor<?>[] constructors;
	private final static Logger log = Logger.getLogger(ReflectionCache.class);
	private Class<?>[] classes;
	private final Map<String, Field> fieldsByName = new HashMap<String, Field>();
	private final Class<?> superClass;
	/**
	 * When set, methods returned by getDeclaredMethod and constructors used by construct are made
	 * accessible before use.
	 */
	private boolean useAccessibility = false;
	private Class<?>[] allInterfaces = null;
	private boolean resolvedInterfaces = false;
	/**
	 * Remembers both true and false answers of eventuallyImplements per queried class.
	 */
	private final Map<Class<?>, Boolean> implementsClasses = new HashMap<>();

	private ReflectionCache(Class<D> forClass) {
		if (forClass == null) {
			throw new NullPointerException("Tried to get cache for null!");
		}
		this.forClass = forClass;
		this.superClass = forClass.getSuperclass();
		methodByKey = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(1000).build().asMap();
		constructorsByClasses = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(1000).build().asMap();
		declaredConstructorsByClasses = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(1000).build().asMap();
	}

	public void setUseAccessibility() {
		this.useAccessibility = true;
	}

	public static <D> ReflectionCache<D> getCache(Class<D> forClass) {
		// Resolving first means a generated class and its base share one cache entry.
		forClass = resolveClassIfProxy(forClass);
		ReflectionCache<D> cache = (ReflectionCache<D>) cacheByClass
				.get(forClass);
		if (cache == null) {
			cache = new ReflectionCache<>(forClass);
			cacheByClass.put(forClass, cache);
		}
		return cache;
	}

	/**
	 * Example: a class named "a.B$$Enhancer$$1" is cut at the marker to "a.B" and loaded through
	 * the generated class's loader; if that load fails, a warning is logged and the generated
	 * class itself is returned.
	 */
	private static <D> Class<D> resolveClassIfProxy(Class<D> forClass) {
		if (forClass.getName().contains("$$Enhancer")) {
			int pos = forClass.getName().indexOf("$$Enhancer");
			String cn = forClass.getName().substring(0, pos);
			try {
				forClass = (Class<D>) forClass.getClassLoader().loadClass(cn);
			} catch (ClassNotFoundException e) {
				log.warn("Ignoring error resolving proxy: " + forClass, e);
			}
		}
		return forClass;
	}

	public Method getMethod(String name) throws SecurityException,
			NoSuchMethodException {
		return getMethod(name, null);
	}

	/**
	 * Exact lookup on this class only via Class.getDeclaredMethod, no superclass search; it stores
	 * into the same methodByKey map as _getDeclaredMethod, so either method may see entries cached
	 * by the other.
	 */
	public Method getMethod(String name, Class[] params) throws SecurityException,
			NoSuchMethodException {
		MethodKey key = new MethodKey(name, params);
		Method result = (Method) methodByKey.get(key);
		if (result == null) {
			result = forClass.getDeclaredMethod(name, params);
			methodByKey.put(key, result);
		}
		return result;
	}

	public Method getDeclaredMethod(String name) throws SecurityException,
			NoSuchMethodException {
		// An empty array, not null, is passed, so only a declared method with no parameters
		// matches here.
		return getDeclaredMethod(name, new Class[] {});
	}

	public Method getDeclaredMethod(String name, Class... params)
			throws SecurityException, NoSuchMethodException {
		return _getDeclaredMethod(name, forClass, params);
	}

	/**
	 * orig is the class the search started from and is used only to name that class in the
	 * NoSuchMethodException message when the chain runs out.
	 */
	private Method _getDeclaredMethod(String name, Class orig, Class... params)
			throws SecurityException, NoSuchMethodException {
		MethodKey key = new MethodKey(name, params);
		Method result = (Method) methodByKey.get(key);
		if (result == null) {
			if (log.isDebugEnabled())
				log.debug("Looking for: "
						+ ClassUtil.createMethodSignature(this.forClass, name,
								params));
			// The list is fetched fresh here rather than from the declaredMethods memo; JVM order
			// decides which of several matching overloads is found first.
			Method[] methods = forClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method currMethod = methods[i];
				log.debug("Trying method: " + currMethod.getName());
				Class<?>[] currParams = currMethod.getParameterTypes();
				if (currMethod.getName().equals(name)) {
					log.debug("Found method: " + currMethod.getName());
					// With null params the first method of that name is taken whatever its
					// parameters.
					if (params == null) {
						result = currMethod;
						break;
					} else if (currParams.length == params.length) {
						boolean matches = true;
						for (int paramNum = 0; paramNum < params.length; paramNum++) {
							log.debug("Param" + paramNum + ": "
									+ params[paramNum].getName());
							// Matches by assignability, not equality: a declared parameter of type
							// Object accepts a requested String, so wider overloads can be chosen.
							if (!currParams[paramNum]
									.isAssignableFrom(params[paramNum])) {
								log.debug("Rejected: Param[" + paramNum
										+ "] found:"
										+ params[paramNum].getName()
										+ " not assignable as required:"
										+ currParams[paramNum].getName());
								matches = false;
								break;
							}
						}
						if (matches) {
							result = currMethod;
							break;
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("But, method params do not match:");
							String temp = "";
							for (int j = 0; j < params.length; j++) {
								temp += "" + params[j].getName();
								if (j + 1 < params.length) {
									temp += ", ";
								}
							}
							log.debug("Wanted: " + currMethod.getName() + "("
									+ temp + ")");
							temp = "";
							for (int j = 0; j < currParams.length; j++) {
								temp += "" + currParams[j].getName();
								if (j + 1 < currParams.length) {
									temp += ", ";
								}
							}
							log.debug("But found: " + currMethod.getName()
									+ "(" + temp + ")");
						}
					}
				}
			}
			// On a miss the search moves to the superclass's own cache; a hit found there is also
			// stored in this class's map below.
			if (result == null) {
				Class superclass = forClass.getSuperclass();
				// Reached once the walk passes the top of the hierarchy, for example on
				// java.lang.Object, whose superclass is null.
				if (superclass == null) {
					throw new NoSuchMethodException("No method: "
							+ ClassUtil.createMethodSignature(orig, name,
									params));
				} else {
					ReflectionCache cache = ReflectionCache
							.getCache(superclass);
					result = cache._getDeclaredMethod(name, orig, params);
				}
			}
			methodByKey.put(key, result);
		}
		// Runs on cached hits as well, so a method cached before setUseAccessibility was called is
		// still made accessible.
		if (useAccessibility) {
			result.setAccessible(true);
		}
		return result;
	}

	public Method[] getMethods() {
		// The same array is handed to every caller, so callers must not modify its contents.
		if (methods == null) {
			methods = forClass.getMethods();
		}
		return methods;
	}

	public Method[] getDeclaredMethods() {
		if (declaredMethods == null) {
			declaredMethods = forClass.getDeclaredMethods();
		}
		return declaredMethods;
	}

	public Constructor<?> getConstructor() throws SecurityException,
			NoSuchMethodException {
		return getConstructor(new Class[] {});
	}

	/**
	 * Public constructors only, as Class.getConstructor finds; the lookup failure is rethrown with
	 * a readable signature in its message.
	 */
	public Constructor<?> getConstructor(Class... paramClasses)
			throws SecurityException, NoSuchMethodException {
		Constructor<?> result = (Constructor<?>) constructorsByClasses
				.get(paramClasses);
		if (result == null) {
			try {
				result = forClass.getConstructor(paramClasses);
			} catch (NoSuchMethodException e) {
				throw new NoSuchMethodException(
						"Could not find constructor: "
								+ ClassUtil.createMethodSignature(forClass,
										paramClasses));
			}
			constructorsByClasses.put(paramClasses, result);
		}
		return result;
	}

	public Constructor<?> getDeclaredConstructor() throws SecurityException,
			NoSuchMethodException {
		return getDeclaredConstructor(null);
	}

	public Constructor<D> getDeclaredConstructor(Class<?>[] paramClasses)
			throws SecurityException, NoSuchMethodException {
		Constructor constructor = (Constructor) declaredConstructorsByClasses
				.get(paramClasses);
		if (constructor == null) {
			try {
				constructor = forClass.getDeclaredConstructor(paramClasses);
				// Class.getDeclaredConstructor treats null as no parameters; null is swapped for
				// an empty array only for the cache key.
				if (paramClasses == null) {
					paramClasses = new Class[] {};
				}
				declaredConstructorsByClasses.put(paramClasses, constructor);
			} catch (NoSuchMethodException e) {
				// Nested class names contain "$"; a non-static inner class's constructors take the
				// enclosing instance as a hidden first parameter, so the requested signature
				// cannot match.
				if (forClass.getName().contains("$")) {
					throw new NoSuchMethodException(
							"Could not find expected constructor: "
									+ ClassUtil.createMethodSignature(forClass,
											paramClasses)
									+ ".  Perhaps the internal class needs to be marked as static?");
				} else {
					throw new NoSuchMethodException(
							"Could not find expected constructor: "
									+ ClassUtil.createMethodSignature(forClass,
											paramClasses));
				}
			}
		}
		// The constructor returned comes from this fresh lookup, not from the cached value.
		return forClass.getDeclaredConstructor(paramClasses);
	}

	public Constructor<?>[] getConstructors() {
		if (constructors == null) {
			constructors = forClass.getConstructors();
		}
		return constructors;
	}

	public Constructor<?>[] getDeclaredConstructors() {
		if (declaredConstructors == null) {
			declaredConstructors = forClass.getDeclaredConstructors();
		}
		return declaredConstructors;
	}

	public Object construct(Class[] classes, Object... objects)
			throws InstantiationException {
		return construct(classes, objects, this.useAccessibility);
	}

	/**
	 * Passing null classes and null objects selects and calls the no-argument constructor, since
	 * newInstance accepts null arguments for zero parameters.
	 */
	public D construct(Class<?>[] classes, Object[] objects,
			boolean useAccessibility) throws InstantiationException {
		// Checked before any lookup so abstract types fail with a clear InstantiationException
		// instead of a reflection error.
		if (Modifier.isAbstract(forClass.getModifiers())) {
			throw new InstantiationException("Could not instantiate abstract class: "+forClass.getName());
		}
		if (Modifier.isInterface(forClass.getModifiers())) {
			throw new InstantiationException("Could not instantiate interface: "+forClass.getName());
		}
		try {
			Constructor<D> constructor = getDeclaredConstructor(classes);
			if (useAccessibility) {
				constructor.setAccessible(true);
			}
			return constructor.newInstance(objects);
		} catch (InstantiationException e) {
			Throwable cause;
			{
				// Walks to the deepest cause in the chain, so the log shows the root failure
				// rather than a wrapper.
				cause = e.getCause();
				while(cause!=null && (cause.getCause()!=null)) {
					cause = cause.getCause();
				}
			}
			log.warn(
					"Error constructing " + forClass.getName() + "\n"
							+ "\tvia "
							+ ClassUtil.createMethodSignature(forClass,
									classes) + ".\n"
							+ "\tEnsure the constructor exists.", cause==null?e:cause);
			throw e;
		} catch (InvocationTargetException e) {
			Throwable cause = e;
			if (e.getTargetException() != null) {
				cause = e.getTargetException();
			}
			String msg = "Error constructing "
					+ forClass.getName()
					+ "\n"
					+ "\tvia "
					+ ClassUtil.createMethodSignature(forClass, classes)
					+ ".\n"
					+ "\tEnsure the constructor exists.";
			log.error(msg, cause);
			// The static flag limits the classpath dump to once per loaded ReflectionCache class,
			// however many constructions fail.
			if (cause instanceof NoClassDefFoundError && !classpathDumped) {
				log.warn("The classdef error is probably caused by a class missing from the classpath:\n"+ClassUtil.getClasspathLong());
				classpathDumped = true;
			}
			throw new RuntimeException(
					msg, cause);
		} catch (Throwable t) {
			String msg = "Error constructing "
					+ forClass.getName()
					+ "\n"
					+ "\tvia "
					+ ClassUtil.createMethodSignature(forClass, classes)
					+ ".\n"
					+ "\tEnsure the constructor exists.";
			if (forClass.getName().contains("$")) {
				msg += "\n\tAlso ensure internal classes are marked as static.";
			}
			log.error(msg + "\n\tNested: ", t);
			if(t.getCause()!=null) {
				log.error("Cause: ", t.getCause());
			}
			throw new InstantiationException(msg);
		}
	}
	
	/**
	 * Shared across all instances.
	 */
	private static boolean classpathDumped = false;

	public Class<?>[] getClasses() {
		if (classes == null) {
			classes = forClass.getClasses();
		}
		return classes;
	}

	public D construct() throws InstantiationException {
		return construct((Class<?>[]) null, null, useAccessibility);
	}

	public D construct(boolean useAccessibility) throws InstantiationException {
		return construct((Class<?>[]) null, null, useAccessibility);
	}

	/**
	 * Fills the name map from this class's declared fields on first use, then falls through to the
	 * superclass cache on a miss, so the nearest declaring class wins when names are shadowed.
	 */
	public synchronized Field getField(String name) throws NoSuchFieldException {
		if (fieldsByName.isEmpty()) {
			populateFields();
		}
		Field result = fieldsByName.get(name);
		if (result == null) {
			if (superClass != null) {
				log.debug("Could not find field in " + forClass.getName()
						+ ".  Trying parent.");
				return ReflectionCache.getCache(superClass).getField(name);
			} else {
				throw new NoSuchFieldException("No such field: "
						+ forClass.getName() + "." + name);
			}
		}
		return result;
	}

	private void populateFields() {
		Field[] fields = forClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			fieldsByName.put(fields[i].getName(), fields[i]);
		}
	}

	/**
	 * Uses the hierarchy search of getDeclaredMethod, so an inherited method also counts; a
	 * SecurityException is rethrown while any other failure means false.
	 */
	public boolean hasDeclaredMethod(String name, Class<?>[] params) {
		try {
			getDeclaredMethod(name, params);
			return true;
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}

	public Object invokeStaticMethod(String name, Class<?>[] paramClasses,
			Object[] paramInstances) throws IllegalArgumentException,
			SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// forClass is passed as receiver; for a static method the receiver is ignored by
		// Method.invoke.
		return getDeclaredMethod(name, paramClasses).invoke(forClass,
				paramInstances);
	}

	public synchronized Collection<Field> getDeclaredFields() {
		if (fieldsByName.isEmpty()) {
			populateFields();
		}
		// Returns the live values view of the shared map, not a copy.
		return fieldsByName.values();
	}

	/**
	 * getClasses lists public member classes, including inherited ones; only those whose direct
	 * superclass equals parent are kept.
	 */
	public List<Class<?>> getClasses(Class<?> parent) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		Class<?>[] classes = getClasses();
		if (classes.length > 0) {
			for (int i = 0; i < classes.length; i++) {
				Class<?> curr = classes[i];
				if (parent.equals(curr.getSuperclass())) {
					result.add(curr);
				}
			}
		}
		return result;
	}

	public synchronized Field getDeclaredField(String name) {
		if (fieldsByName.isEmpty()) {
			populateFields();
		}
		return fieldsByName.get(name);
	}

	public synchronized boolean eventuallyImplements(Class<?> interfaceClass) {
		if(implementsClasses.containsKey(interfaceClass)) {
			return implementsClasses.get(interfaceClass);
		}
		Class<?> curr = forClass;
		boolean result = false;
		while (curr != null && !result) {
			// isAssignableFrom already covers interfaces implemented anywhere above curr, so the
			// check succeeds for any supertype, not just interfaces.
			if (interfaceClass.isAssignableFrom(curr)) {
				log.debug(curr.getName() + " implements " + interfaceClass);
				result = true;
			} else {
				curr = curr.getSuperclass();
			}
		}
		implementsClasses.put(interfaceClass, result);
		return result;
	}

	public Method getAnyFirstNamedMethod(String methodName)
			throws NoSuchMethodException {
		return getAnyFirstNamedMethod(methodName, new ArrayList<String>());
	}

	/**
	 * Ignores parameter types and takes the first declared method with that name in JVM order,
	 * walking up the superclasses; misses collects "Class.method" for every other method seen and
	 * is printed only at debug level.
	 */
	public Method getAnyFirstNamedMethod(String methodName, List<String> misses)
			throws NoSuchMethodException {
		Method[] methods = getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				return methods[i];
			} else {
				misses.add(forClass.getName()+"."+methods[i].getName());
			}
		}
		Class superClass = forClass.getSuperclass();
		if (superClass != null) {
			return ReflectionCache.getCache(superClass)
					.getAnyFirstNamedMethod(methodName, misses);
		}
		if(log.isDebugEnabled()) {
			String missStr = "";
			for(Iterator<String> i = misses.iterator(); i.hasNext();) {
				missStr += "  "+i.next()+"\n";
			}
			log.debug("When searching for:"+methodName+", tried methods:\n"+missStr);
			log.debug("If methods differ from source (ie method added, but not in scanned list), it could be a classpath problem.");
		}
		// Thrown from the cache where the walk ended, so the message names the topmost class
		// searched, such as java.lang.Object.
		throw new NoSuchMethodException("No such method: "
				+ forClass.getName() + "." + methodName);
	}

	public boolean hasAnyFirstNamedMethod(String methodName) {
		Method[] methods = getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				return true;
			}
		}
		Class superClass = forClass.getSuperclass();
		if (superClass != null) {
			return ReflectionCache.getCache(superClass)
					.hasAnyFirstNamedMethod(methodName);
		}
		return false;
	}

	/**
	 * Equality walk over the superclass chain, starting with forClass itself; interfaces are never
	 * matched.
	 */
	public boolean eventuallyExtends(Class<?> eventualClass) {
		Class<?> currClass = forClass;
		while (currClass != null) {
			if (currClass.equals(eventualClass)) {
				return true;
			}
			currClass = currClass.getSuperclass();
		}
		return false;
	}

	public Long getVersion() {
		if (fetchedVersion) {
			return version;
		}
		ReflectionCache<D> cache = ReflectionCache.getCache(this.forClass);
		// Only Serializable types are examined; other types leave version null.
		if (cache.eventuallyImplements(Serializable.class)) {
			// Only fields declared in this class are seen, so a serialVersionUID inherited from a
			// superclass is not read.
			Field verField = cache.getDeclaredField("serialVersionUID");
			if (verField != null) {
				try {
					verField.setAccessible(true);
					// The field is static, so the object argument is ignored and the class value
					// is read.
					this.version = verField.getLong(this.forClass);
				} catch (Throwable e) {
					e.printStackTrace(System.err);
				}
			} else {
				System.err
						.println("WARN: A serialVersionUID field is missing for "
								+ this.forClass.getName());
			}
		}
		fetchedVersion = true;
		return version;
	}

	public Object construct(Class<?> paramClass, Object paramValue)
			throws InstantiationException {
		return construct(paramClass, paramValue, useAccessibility);
	}

	/**
	 * Wraps the single class and value into one-element arrays to select a one-parameter
	 * constructor.
	 */
	public Object construct(Class<?> paramClass, Object paramValue,
			boolean useAccessibility) throws InstantiationException {
		return construct(new Class[] { paramClass },
				new Object[] { paramValue }, useAccessibility);
	}

	public Class<?>[] getInterfaces() {
		return this.forClass.getInterfaces();
	}

	/**
	 * Returns null, not an empty array, when the class has no interfaces, because allInterfaces is
	 * only assigned when the list is non-empty.
	 */
	public Class<?>[] getAllInterfaces() {
		if (resolvedInterfaces) {
			return allInterfaces;
		}
		List<Class<?>> intList = new ArrayList<Class<?>>();
		this.getAllInterfaces(this.forClass, intList);
		if (!intList.isEmpty()) {
			String msg = "";
			this.allInterfaces = new Class[intList.size()];
			for (int i = 0; i < allInterfaces.length; i++) {
				allInterfaces[i] = intList.get(i);
				msg += "\t" + allInterfaces[i].getName() + "\n";
			}
			if (log.isDebugEnabled()) {
				log.debug("Resolved interfaces of: " + this.forClass.getName()
						+ " to\n" + msg);
			}
		}
		resolvedInterfaces = true;
		return allInterfaces;
	}

	/**
	 * Depth first: each directly listed interface is added once on first encounter and then its
	 * superinterfaces, before moving to the superclass; contains() prevents duplicates and
	 * repeated descent.
	 */
	private void getAllInterfaces(Class<?> implClass, List<Class<?>> intList) {
		Class<?>[] currInts = implClass.getInterfaces();
		for (Class<?> currInt : currInts) {
			if (!intList.contains(currInt)) {
				intList.add(currInt);
				this.getAllInterfaces(currInt, intList);
			}
		}
		Class<?> superImpl = implClass.getSuperclass();
		if (superImpl != null) {
			this.getAllInterfaces(superImpl, intList);
		}

	}

	public static ReflectionCache getCache(String className)
			throws ClassNotFoundException {
		// Class.forName loads and initializes the class through the caller's class loader before
		// the cache is looked up.
		return ReflectionCache.getCache(Class.forName(className));
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(this.forClass.getModifiers());
	}

	public boolean isInterface() {
		return Modifier.isInterface(this.forClass.getModifiers());
	}

	public D newInstance() throws InstantiationException {
		return construct();
	}
}
