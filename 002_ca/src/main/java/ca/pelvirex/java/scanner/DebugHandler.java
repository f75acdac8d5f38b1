/*
 * Logs each scanned class with its kind (annotation, interface, abstract class or class). At scan
 * end it logs how many were handled and the milliseconds since onScanStart reset the count and
 * timer. It adds no filters to the base canHandle.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.log.LogManager;

import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

public class DebugHandler extends ScannerHandlerImpl {

	private static final Logger log = LogManager.declareLogger();

	private int count;
	private long startTime;

	@Override
	public void handle(Class<?> found) throws Exception {

		log.debug("Scanned " + (found.isAnnotation()?"annotation" :
			(found.isInterface()?"interface":
			(Modifier.isAbstract(found.getModifiers())?"abstract ":"") + "class")) + ": " +
				found.getName());
		count++;

	}

	@Override
	public void onScanEnd()	{

		log.info("Scanned: " + count + " classes in: " + (System.currentTimeMillis() - startTime) + "ms");

	}

	@Override
	public void onScanStart()	{

		this.count = 0;
		startTime = System.currentTimeMillis();
		log.info("Started scan");

	}

}
