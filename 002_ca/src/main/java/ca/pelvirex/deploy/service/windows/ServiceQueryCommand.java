/*
 * Runs the wrapper's queryconfig action with its output captured, and parses that output into
 * ServiceOptions. getOptions needs a prior run() and clears the stored result, so each run allows
 * one read.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.deploy.service.ServiceOptions;
import ca.pelvirex.java.run.ProcessRunner;

import java.io.IOException;

public class ServiceQueryCommand extends JavaServiceCommand {
	
	private String results;

	public ServiceQueryCommand(String service) {
		super(service, "queryconfig");
	}
	
	@Override
	protected void run(ProcessRunner pr) throws IOException {
		pr.captureOutput();
		super.run(pr);
		results = pr.getCapturedOutput();
	}

	public ServiceOptions getOptions() {
		if (results == null) {
			throw new IllegalStateException("Call run() first");
		}
		ServiceOptions options = new ServiceOptions(results);
		results = null;
		return options;
	}

}
