/*
 * During the package build, adds optional files to the jar: the configured mime types file as
 * META-INF/mime.types, plus etc/langs.csv and etc/logging.xml as META-INF/langs.csv and
 * META-INF/etc/logging.xml.
 */
package ca.pelvirex.pkg.jar.misc;

import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.File;

public class MiscPlugin extends PackagerPluginImpl {

	private File mimesFile;

	@Override
	public void onBuildPackage(JarBuilder buildingTo, Packager packager) throws Exception {
		if(mimesFile != null) {
			// A mime file that was set but does not exist is reported on standard error, and the
			// build continues.
			if(!mimesFile.exists()) {
				System.err.println("The given mime file did not exist: "+mimesFile.getAbsolutePath());
			} else {
				buildingTo.addFile(mimesFile, "META-INF/mime.types");
			}
		}
		File langsFile = new File("etc/langs.csv");
		if(langsFile.exists()) {
			buildingTo.addFile(langsFile, "META-INF/langs.csv");
		}
		File loggingFile = new File("etc/logging.xml");
		if(loggingFile.exists()) {
			buildingTo.addFile(loggingFile, "META-INF/etc/logging.xml");
		}

	}

	public void setTypesFile(File mimesFile) {
		this.mimesFile = mimesFile;
	}
}
