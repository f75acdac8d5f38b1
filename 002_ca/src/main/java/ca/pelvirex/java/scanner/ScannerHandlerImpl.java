/*
 * Base handler whose canHandle applies filters that a subclass sets through the protected
 * acceptAnnotation, acceptDescendants, filterAbstract and filterInterface methods, leaving handle
 * to the subclass. The checks run in order: @ClassSpecification.Ignore rejects first, followed by
 * the annotation, descendant, abstract and interface filters. A class that passes all of them is
 * accepted.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.ClassSpecification;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ScannerHandlerImpl implements ScannerHandler {

	private static final Logger log = Logger.getLogger(ScannerHandlerImpl.class);

	/**
	 * Evaluates to "ScannerHandlerImpl".
	 */
	public static final String HANDLER_KEY = ScannerHandlerImpl.class.getSimpleName();

	private final List<Class<? extends Annotation>> annotationFilters;

	private boolean _filterAbstract;
	private boolean _filterInterface;

	private Class<?> acceptDescendants;

	public ScannerHandlerImpl()	{

		this.annotationFilters = new ArrayList<Class<? extends Annotation>>();

	}

	protected void acceptAnnotation(Class<? extends Annotation> annotation)	{

		annotationFilters.add(annotation);

	}

	protected void acceptDescendants(Class<?> ofClass)	{ this.acceptDescendants = ofClass; }

	public void onScanStart() throws Exception	{}
	public void onScanEnd() throws Exception	{}

	@Override
	public boolean canHandle(Class<?> found) {

		if(found.isAnnotationPresent(ClassSpecification.Ignore.class))	{

			log.debug("Ignoring: " + found.getName() + " as has @Ignore.");
			return false;

		}

		boolean accept = true;

		// Annotation filters are alternatives: any one listed annotation present on the class is
		// enough.
		if(!annotationFilters.isEmpty())	{

			boolean hasAnnotation = false;

			for(Class<? extends Annotation> annClass : annotationFilters)
				if(found.isAnnotationPresent(annClass))	{

					hasAnnotation = true;
					break;

				}

			if(!hasAnnotation) return false;

		}

		// The descendant test passes if the class extends or implements the given type, as
		// reported by ReflectionCache.
		if(acceptDescendants != null)
			if(!ReflectionCache.getCache(found).eventuallyExtends(acceptDescendants) &&
					!ReflectionCache.getCache(found).eventuallyImplements(acceptDescendants))
				return false;

		if(_filterAbstract)
			if(Modifier.isAbstract(found.getModifiers()))
				return false;
		if(_filterInterface)
			if(Modifier.isInterface(found.getModifiers()))
				return false;

		return accept;

	}

	protected void filterAbstract()		{ this._filterAbstract = true; }
	protected void filterInterface()	{ this._filterInterface = true; }

	@Override
	abstract public void handle(Class<?> found) throws Exception;

	/**
	 * Equality by class name makes any two instances of one handler class equal, which
	 * ClassScanner.addHandler relies on to skip duplicates.
	 */
	@Override
	public boolean equals(Object obj)	{

		return getClass().getName().equals(obj.getClass().getName());

	}

	/**
	 * True for a concrete, non-interface class that implements the interface somewhere in its
	 * hierarchy; isFinalOf does the same for a superclass.
	 */
	protected boolean isFinalImplOf(Class<?> given, Class<?> interfaceClass)	{

		return (ReflectionCache.getCache(given).eventuallyImplements(interfaceClass) && !(Modifier.isAbstract(given.getModifiers()) || given.isInterface()));

	}

	protected boolean isFinalOf(Class<?> given, Class<?> mustExtend)	{

		return (ReflectionCache.getCache(given).eventuallyExtends(mustExtend) && !(Modifier.isAbstract(given.getModifiers()) || given.isInterface()));

	}

}
