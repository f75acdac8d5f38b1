/*
 * Supplies WindowsService objects when os.name contains "windows". It finds an existing service
 * only if that service's wrapper executable is already present under var/service.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.deploy.service.Service;
import ca.pelvirex.deploy.service.ServiceManager;

import java.io.File;

public class WindowsServiceManager extends ServiceManager {
	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#isApplicable()
	 */
	@Override
	protected boolean isApplicable() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}
	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#_createService(java.lang.String)
	 */
	@Override
	protected Service _createService(String name) {
		return new WindowsService(name);
	}
	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#_getService(java.lang.String)
	 */
	@Override
	protected Service _getService(String name) {
		// This path is relative to the working directory and matches only the non-debug name
		// JavaServiceCommand writes. A service extracted only in debug form, such as
		// FooServiceDebug.exe, is not found here.
		File svcFile = new File("var/service/" + name + "Service.exe");

		if (!svcFile.exists()) {
			return null;
		}
		return new WindowsService(name);
	}
}
