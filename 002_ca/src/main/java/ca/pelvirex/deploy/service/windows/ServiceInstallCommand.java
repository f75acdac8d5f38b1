/*
 * Builds the install arguments for the Windows service wrapper from ServiceOptions, appending them
 * after the executable, -install and the service name. It locates the JVM library beside the
 * running Java binary. It then adds the start entry point and an optional stop entry point, log
 * files, working directory, path, dependencies, startup mode, timeouts, account and description.
 * Most of these flags are emitted only when their option is set.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.deploy.service.ServiceOptions;
import ca.pelvirex.java.util.JavaCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ServiceInstallCommand extends JavaServiceCommand {
	
	private final ServiceOptions options;

	public ServiceInstallCommand(String service, ServiceOptions options) {
		super(service, "install");
		this.options = options;
	}
	
	@Override
	protected void beforeRun(List<String> cmd) throws IOException {
		
		// The client VM library is preferred and the server one is the fallback; if neither
		// exists, the method fails before any process starts.
		File javaBin = new File(JavaCommand.JAVA_BINARY.getParentFile(), "client/jvm.dll");
		if (!javaBin.exists()) {
			javaBin = new File(JavaCommand.JAVA_BINARY.getParentFile(), "server/jvm.dll");
		}
		if (!javaBin.exists()) {
			throw new FileNotFoundException("Could not find client or server dll within: " + JavaCommand.JAVA_BINARY.getParentFile().getAbsolutePath());
		}
		cmd.add(javaBin.getAbsolutePath());
		// JVM options must directly follow the library path and come before -start.
		for(String opt : options.getJvmOptions()) {
			cmd.add(opt);
		}
		
		cmd.add("-start");
		cmd.add(options.getStartClass());
		if (options.getStartMethod() != null) {
			cmd.add("-method");
			cmd.add(options.getStartMethod());
		}
		if (options.getStartParams() != null) {
			cmd.add("-params");
			for(String param : options.getStartParams()) {
				cmd.add(param);
			}
		}
		if (options.getStopClass() != null) {
			cmd.add("-stop");
			cmd.add(options.getStopClass());
			// Stop method and params are emitted only inside the stop block, so they are dropped
			// when no stop class is set.
			if (options.getStopMethod() != null) {
				cmd.add("-method");
				cmd.add(options.getStopMethod());
			}
			if (options.getStopParams() != null) {
				cmd.add("-params");
				for(String param : options.getStopParams()) {
					cmd.add(param);
				}
			}
		}
		
		// Log files and the current directory are always added, so these options must not be null.
		File logOut = options.getLogOut();
		cmd.add("-out");
		cmd.add(logOut.getAbsolutePath());
		
		File logErr = options.getLogErr();
		cmd.add("-err");
		cmd.add(logErr.getAbsolutePath());
		
		if (options.getLogMode() != null) {
			if (options.getLogMode() == ServiceOptions.LogMode.Append) {
				cmd.add("-append");
			} else {
				cmd.add("-overwrite");
			}
		}
		
		cmd.add("-current");
		cmd.add(options.getCurrentDir().getAbsolutePath());
		if (options.getPath() != null) {
			cmd.add("-path");
			for(String curr : options.getPath()) {
				cmd.add(curr);
			}
		}
		
		if (options.getDepends() != null) {
			cmd.add("-depends");
			cmd.add(options.getDepends());
		}
		
		if (options.getStartup() != null) {
			if (options.getStartup() == ServiceOptions.Startup.Automatic) {
				cmd.add("-auto");
			} else {
				cmd.add("-manual");
			}
		}
		// Zero counts as a timeout to pass on; only a negative value leaves the flag out.
		if (options.getStartupTimeoutInS() >= 0) {
			cmd.add("-startup");
			cmd.add("" + options.getStartupTimeoutInS());
		}
		if (options.getShutdownTimeoutInS() >= 0) {
			cmd.add("-shutdown");
			cmd.add("" + options.getShutdownTimeoutInS());
		}
		
		if (options.getUser() != null) {
			cmd.add("-user");
			cmd.add(options.getUser());
			cmd.add("-password");
			cmd.add(options.getPassword());
		}

		if (options.getDescription() != null) {
			cmd.add("-description");
			cmd.add(options.getDescription());
		}
		
		super.beforeRun(cmd);
	}

}
