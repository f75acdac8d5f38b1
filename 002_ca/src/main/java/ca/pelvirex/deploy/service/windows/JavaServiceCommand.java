/*
 * Runs one action of a bundled Windows service wrapper executable against a named service. run()
 * finds the executable, or extracts it from a WEB-INF classpath resource when it is absent. It
 * then builds the argument list of executable path, "-" plus the command, and the service name,
 * and lets subclasses append more through beforeRun. Finally it hands a ProcessRunner to
 * run(ProcessRunner), which subclasses override to capture output. Construction fails on any
 * system other than Windows.
 */
package ca.pelvirex.deploy.service.windows;

import ca.pelvirex.java.run.ProcessRunner;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class JavaServiceCommand {

	private static final String SERVICE_DIR = "var/service";
	private static String SERVICE = SERVICE_DIR + "/service.exe";
	private static String SERVICE_DEBUG = SERVICE_DIR + "/service-debug.exe";
	private static String RES_SERVICE = "WEB-INF/" + SERVICE;
	private static String RES_SERVICE_DEBUG = "WEB-INF/" + SERVICE_DEBUG;

	protected final String service;
	private boolean debug = false;
	private final String command;
	JavaServiceCommand(String service, String command) {
		this.service = service;
		this.command = command;
		// Checked in the constructor, so no command object can exist on other systems.
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			throw new IllegalStateException("This may only be used on windows systems.");
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void run() throws IOException {
		File svcFile = getServiceFile();
		// Build command
		List<String> cmd = new ArrayList<>();
		cmd.add(svcFile.getAbsolutePath());
		// For example, the command "install" becomes the flag -install.
		cmd.add("-" + command);
		cmd.add(service);

		beforeRun(cmd);
		
		String cmdStr = "";
		for(String arg : cmd) {
			cmdStr = cmdStr + arg + " ";
		}

		ProcessRunner pr = new ProcessRunner(cmd).setVerbose();
		run(pr);
	}

	protected void run(ProcessRunner pr) throws IOException {
		pr.execAssert();
	}
	
	protected void beforeRun(List<String> cmd) throws IOException {}

	private File getServiceFile() throws IOException {

		// For service "Foo" with debug on, this resolves var/service/FooServiceDebug.exe, relative
		// to the working directory.
		String fn = service;
		fn += "Service";
		if (debug) {
			fn += "Debug";
		}
		fn += ".exe";
		File svcFile = new File(SERVICE_DIR + "/" + fn);
		if (!svcFile.exists()) {
			svcFile = extractServiceFile();
		}

		return svcFile;

	}

	private File extractServiceFile() throws IOException {
		// All services share the same two resources; the debug flag picks which one is copied, and
		// it is written under the per-service file name.
		String fromResource = RES_SERVICE;
		// The same name getServiceFile looks for.
		String fn = service + "Service";
		if (debug) {
			fn += "Debug";
			fromResource = RES_SERVICE_DEBUG;
		}
		fn += ".exe";
		File svcFile = new File(SERVICE_DIR + "/" + fn);
		InputStream resIn = getClass().getClassLoader().getResourceAsStream(fromResource);
		if (resIn == null) {
			throw new IOException("Could not find expected resource: " + fromResource + ". Check classpath");
		}
		// Creates var/service when it is missing, so the FileOutputStream can open.
		svcFile.getParentFile().mkdirs();
		OutputStream out;
		try {
			out = new FileOutputStream(svcFile);
		} catch (IOException e) {
			// Closes the resource stream here so it does not stay open when the target file cannot
			// be created.
			resIn.close();
			throw e;
		}
		IOUtil.copy(resIn, out, true);
		
		return svcFile;
	}
}
