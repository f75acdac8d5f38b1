package ca.pelvirex.deploy.service;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.TextUtil;

import java.io.IOException;
import java.util.List;

/**
 * A class that allows you to expose installation and service control options to console based Java
 * applications. Inherit from this class to add the --install, --start, --stop, --remove, --status
 * and --debug arguments.
 * 
 */
public class ServiceApplication extends Application
{

	private Argument installArg;

	private Argument removeArg;

	private Argument statusArg;

	private Argument startArg;

	private Argument stopArg;

	private Argument debugArg;

	/**
	 * Creates a new ServiceApplication, to install or operate a System-Service managed by the local
	 * host operating system. At runtime, if one of the service arguments is passed (ie: --install),
	 * this class will attempt to perform that operation and then exit. The name of the service is
	 * by default the object's simple class name.
	 * 
	 * @param description
	 *            Description for the service.
	 */
	protected ServiceApplication(String description)
	{
		super(description);
	}

	private boolean debug = false;

	/**
	 * getClass() gives the runtime class, so a subclass's own simple name is the default service
	 * name.
	 */
	private String svcName = this.getClass().getSimpleName();

	@Override
	protected void specifyArguments(ArgumentSpecification spec)
	{
		// Every flag is optional, so a run without any of them performs no service action here and
		// returns.
		debugArg = spec.specArg("--debug", "Use service debugging").setIsOptional().setIsSingleton();
		installArg = spec.specArg("--install", "Installs this application as a service.").setIsSingleton().setIsOptional();
		startArg = spec.specArg("--start", "Starts the installed service").setIsSingleton().setIsOptional();
		stopArg = spec.specArg("--stop", "Stops the installed service").setIsSingleton().setIsOptional();
		removeArg = spec.specArg("--remove", "Removes the installed service").setIsSingleton().setIsOptional();
		statusArg = spec.specArg("--status", "Shows the status of the installed service").setIsSingleton().setIsOptional();
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable
	{
		// Read before getService, which passes the flag on to the service.
		this.debug = this.debugArg.isProvided(ctx);
		if (this.installArg.isProvided(ctx) || this.startArg.isProvided(ctx) || this.stopArg.isProvided(ctx) || this.removeArg.isProvided(ctx) || this.statusArg.isProvided(ctx)) {
			final Service svc = this.getService();

			// Only the first provided action runs, in the order install, start, stop, remove,
			// status, even if several flags are given.
			if (this.installArg.isProvided(ctx)) {
				installService(svc);
			}
			else if (this.startArg.isProvided(ctx)) {
				svc.start();
			}
			else if (this.stopArg.isProvided(ctx)) {
				svc.stop();
			}
			else if (this.removeArg.isProvided(ctx)) {
				try {
					svc.stop();
				}
				catch (final Throwable t) {
					// The service might not be running; removal goes ahead regardless.
				}
				svc.uninstall();
			}
			else if (this.statusArg.isProvided(ctx)) {
				System.out.println(svc.getStatus().toString());
			}

			// Exit status is 0 whenever an action returned without throwing; control never returns
			// to the caller.
			System.exit(0);
		}

	}

	/**
	 * Changes the service's name from the default (the simple name of the class) to a new name.
	 * 
	 * @param name
	 *            New name for the service.
	 */
	protected void setServiceName(String name)
	{
		this.svcName = name;
	}

	/**
	 * Retrieves the service from the service manager, creating it if it does not exist yet.
	 * 
	 * @return Service to manage.
	 */
	private Service getService()
	{
		Service svc;
		// A null result means the service does not exist locally; it is then created but not
		// installed.
		svc = ServiceManager.getService(this.svcName);
		if (svc == null)
			svc = ServiceManager.createService(this.svcName);

		if (this.debug)
			svc.setDebug(this.debug);

		return svc;
	}

	/**
	 * Installs the service with the current arguments and class path, then starts it.
	 * 
	 * @param svc
	 *            the service to be installed.
	 * @throws IOException
	 */
	private void installService(Service svc) throws IOException
	{
		// --install and --debug are dropped because these arguments become the start parameters of
		// this same class, and a kept --install would install again on every start.
		final List<String> argList = TextUtil.arrayToList(this.args);
		argList.remove("--install");
		argList.remove("--debug");

		final ServiceOptions opts = svc.createDefaultOptions(getClass().getName());
		opts.setDescription(getBriefDescription());
		// The service gets this JVM's class path so it can load the same classes.
		opts.absorbClasspath();
		opts.setStartParameters(argList.toArray(new String[0]));
		svc.install(opts);

		// Flags start a new tab-indented line and values follow on the same line, quoted if they
		// contain a space; for example --port 80 --name "my app" prints as two indented lines.
		String argStr = "";
		for (String curr : argList) {
			if (curr.startsWith("-"))
				argStr += "\n\t" + curr;
			else {
				if (curr.contains(" "))
					curr = '"' + curr + '"';
				argStr += " " + curr;
			}
		}
		if (argStr.length() == 0)
			argStr = " no arguments";
		else
			argStr = " the following arguments:" + argStr;

		System.out.println("The " + svc.getName() + " service was installed with" + argStr);
		// Started immediately after a successful install; an install failure throws before this.
		svc.start();
	}
}
