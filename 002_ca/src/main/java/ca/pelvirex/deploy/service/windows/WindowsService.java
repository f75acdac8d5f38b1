/*
 * Controls a named Windows service. Start and stop go through the system net tool, while install,
 * status, options query and uninstall each build a fresh wrapper command that carries this
 * service's debug flag and run it synchronously. Failures surface as IOException from the process
 * runner or the command.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.deploy.service.Service;
import ca.pelvirex.deploy.service.ServiceOptions;
import ca.pelvirex.deploy.service.ServiceStatus;
import ca.pelvirex.java.run.ProcessRunner;

import java.io.IOException;

public class WindowsService extends Service {

	public WindowsService(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#start()
	 */
	@Override
	public void start() throws IOException {
		// Passes the service name to the net tool, for example net start Foo.
		new ProcessRunner(new String[]{"net", "start", name}).setVerbose().execAssert();
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#stop()
	 */
	@Override
	public void stop() throws IOException {
		new ProcessRunner(new String[]{"net", "stop", name}).setVerbose().execAssert();
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#install(ca.pelvirex.deploy.service.ServiceOptions)
	 */
	@Override
	public void install(ServiceOptions options) throws IOException {
		ServiceInstallCommand cmd = new ServiceInstallCommand(name, options);
		// The debug flag picks the Debug executable variant, so each command for this service must
		// receive it to resolve the same file.
		cmd.setDebug(debug);
		cmd.run();
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#getStatus()
	 */
	@Override
	public ServiceStatus getStatus() throws IOException {
		ServiceStatusCommand cmd = new ServiceStatusCommand(name);
		cmd.setDebug(debug);
		cmd.run();
		return cmd.getStatus();
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#getOptions()
	 */
	@Override
	public ServiceOptions getOptions() throws IOException {
		ServiceQueryCommand cmd = new ServiceQueryCommand(name);
		cmd.setDebug(debug);
		cmd.run();
		return cmd.getOptions();
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.deploy.service.Service#uninstall()
	 */
	@Override
	public void uninstall() throws IOException {
		ServiceUninstallCommand cmd = new ServiceUninstallCommand(name);
		cmd.setDebug(debug);
		cmd.run();
	}

}
