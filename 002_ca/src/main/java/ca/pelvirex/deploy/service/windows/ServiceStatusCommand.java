/*
 * Runs the wrapper's status action and captures its output for getStatus, which parses it into a
 * ServiceStatus. A second read without another run() throws, because the result is cleared after
 * the first read.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.deploy.service.ServiceStatus;
import ca.pelvirex.java.run.ProcessRunner;

import java.io.IOException;

public class ServiceStatusCommand extends JavaServiceCommand {

	private String results;
	public ServiceStatusCommand(String service) {
		super(service, "status");
	}
	@Override
	protected void run(ProcessRunner pr) throws IOException {
		pr.captureOutput();
		super.run(pr);
		results = pr.getCapturedOutput();
	}
	public ServiceStatus getStatus() {
		if (results == null) {
			throw new IllegalStateException("Call run() first");
		}
		ServiceStatus status = new ServiceStatus(results);
		results = null;
		return status;
	}

}
