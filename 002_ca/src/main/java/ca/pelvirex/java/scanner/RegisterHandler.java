/*
 * Collects @Register-marked types for each scanned concrete class, and at scan end replaces the
 * stored ResourceValue set with tag-to-class-name entries. canHandle refills regClasses for the
 * class just offered and handle reads that list. The two calls must therefore run back to back for
 * the same class, as ClassScanner.informScanned does.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RegisterHandler extends ScannerHandlerImpl {

	private static final Logger log = Logger.getLogger(RegisterHandler.class);

	private final List<Class<?>> regClasses = new ArrayList<Class<?>>();

	/**
	 * Tags already logged. This list is never cleared, so each tag is announced once per handler
	 * instance, even across scans.
	 */
	private final List<String> notified = new ArrayList<String>();

	private final List<ResourceValue> foundValues = new ArrayList<ResourceValue>();

	public RegisterHandler()	{

	}

	@Override
	public boolean canHandle(Class<?> found) {

		regClasses.clear();

		if(Modifier.isAbstract(found.getModifiers()))	{

			log.debug("Not registered, is abstract: " + found.getName());
			return false;

		}
		if(Modifier.isInterface(found.getModifiers()))	{

			log.debug("Not registered, is interface: " + found.getName());
			return false;

		}

		// Walks superclasses up to Object, collecting @Register superclasses and interfaces. A
		// @Deregister class stops the walk and is not added, though its interfaces were already
		// tested.
		Class<?> curr = found;
		while(curr != Object.class)	{

			testInterfaces(curr.getInterfaces(), regClasses);

			if(curr.isAnnotationPresent(Deregister.class))	{

				log.info("Not registering: " + curr.getName() + " due to @Deregister");
				break;

			}
			else if(curr.isAnnotationPresent(Register.class))	{

				regClasses.add(curr);
				log.debug("Found registered class: " + curr.getName() + ":" +
						curr.getAnnotation(Register.class).value());

			}
			else log.debug("Not registered: " + curr.getName());

			curr = curr.getSuperclass();

		}

		if(log.isDebugEnabled())
			if(regClasses.isEmpty())	{

				log.debug("Is not registered: " + found.getName());

			}

		// Returns true for every concrete class, even when nothing is registered; handle then adds
		// nothing.
		return true;

	}

	private void testInterfaces(Class<?>[] ifs, List<Class<?>> collected)	{

		for(int i=0; i<ifs.length; i++)	{

			Class<?> currIF = ifs[i];
			if(currIF.isAnnotationPresent(Register.class) && !regClasses.contains(currIF))	{

				log.debug("is registered: " + currIF.getName());
				regClasses.add(currIF);

			}
			else log.debug("not registered: " + currIF.getName());

			// Recurses into super-interfaces, so an interface marked @Register anywhere above is
			// collected, and only once.
			testInterfaces(currIF.getInterfaces(), collected);

		}

	}

	@Override
	public void onScanStart() throws Exception {

		foundValues.clear();

	}

	@Override
	public void handle(Class<?> found) throws Exception {

			for(Class<?> curr : regClasses)	{

				String tag = curr.getAnnotation(Register.class).value();
				// An empty tag falls back to the simple name: a class pkg.Foo implementing Service
				// annotated @Register("") yields the entry ("Service", "pkg.Foo").
				if(tag.length() == 0)	tag = curr.getSimpleName();
				foundValues.add(new ResourceValue(tag, found.getName()));
				//Check for notification to avoid multiple inherit messages
				if(!notified.contains(tag))	{

					log.info("Registered: " + tag + ":" + found.getName());
					notified.add(tag);

				}

			}

	}

	@Override
	public void onScanEnd() throws Exception {

		try {

			// Clearing first makes this scan's findings replace earlier ones. The wrapped
			// IOException is caught and logged by ClassScanner.informEnd rather than reaching
			// scan's caller.
			ResourceValue.clear();
			ResourceValue.add(foundValues);

		} catch (IOException e) {

			throw new RuntimeException("Error saving resource values", e);

		}

	}

}
