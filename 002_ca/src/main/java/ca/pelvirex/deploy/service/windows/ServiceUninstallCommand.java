/*
 * Runs the wrapper's uninstall action for the named service.
 */
package ca.pelvirex.deploy.service.windows;

public class ServiceUninstallCommand extends JavaServiceCommand {

	public ServiceUninstallCommand(String service) {
		super(service, "uninstall");
	}

}
