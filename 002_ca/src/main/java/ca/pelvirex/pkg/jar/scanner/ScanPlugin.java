/*
 * Build step that runs a class scan with every registered PackagerScanHandler. It creates the
 * handlers, hands each the jar being built, adds them to a new scanner, prints their names and
 * then scans.
 */
package ca.pelvirex.pkg.jar.scanner;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.scanner.ClassScanner;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.util.List;

import org.apache.log4j.Logger;

@Required
public class ScanPlugin extends PackagerPluginImpl {
	static private final Logger log = Logger.getLogger(ScanPlugin.class);

	@Override
	public void onBuildPackage(JarBuilder buildingTo, Packager packager) throws Exception {
		ClassScanner scanner = new ClassScanner();
		scanner.prime();
		List<PackagerScanHandler> handlers = ResourceValue
				.instantiateValues(PackagerScanHandler.class);
		String msg = "Scanning for classes, using handlers:";
		for (PackagerScanHandler curr : handlers) {
			// This must happen before scan(), because each handler's forwarded callbacks use the
			// jar stored here.
			curr.setOutputJar(buildingTo);
			scanner.addHandler(curr);
			msg += "\n\t" + curr.getClass().getSimpleName();
		}
		System.out.println(msg);
		scanner.scan();
	}

}
