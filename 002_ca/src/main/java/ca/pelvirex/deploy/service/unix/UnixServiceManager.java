/*
 * Picks and builds Unix services: it applies whenever the os.name property lacks "windows",
 * creates UnixService objects on request, and finds an existing service only when an init script
 * of that name exists under /etc/init.d.
 */
package ca.pelvirex.deploy.service.unix;

import ca.pelvirex.deploy.service.Service;
import ca.pelvirex.deploy.service.ServiceManager;

import java.io.File;

public class UnixServiceManager extends ServiceManager {

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#isApplicable()
	 */
	@Override
	protected boolean isApplicable() {
		String lowOS = System.getProperty("os.name").toLowerCase();
		// The match ignores case, so any system not reporting Windows, such as "Linux", takes this
		// manager.
		return !lowOS.contains("windows");
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#_createService(java.lang.String)
	 */
	@Override
	protected Service _createService(String name) {
		return new UnixService(name);
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.ServiceManager#_getService(java.lang.String)
	 */
	@Override
	protected Service _getService(String name) {
		File svcFile = new File("/etc/init.d/" + name);

		if (!svcFile.exists()) {
			// Null means no installed service; a name like "nginx" is found only through
			// /etc/init.d/nginx.
			return null;
		}
		return new UnixService(name);
	}

}
