package ca.pelvirex.deploy.service;

import java.io.IOException;

/**
 * Provides a way to control a background service managed by the host operating system.
 * 
 */
public abstract class Service
{
	/**
	 * Fixed at construction; there is no setter, so a service keeps its name.
	 */
	protected String name;

	/**
	 * Represents a service. This system uses the host operating systems service manager.
	 * 
	 * @param name
	 *            Name of the service.
	 */
	protected Service(String name)
	{
		this.name = name;
	}

	/**
	 * Name of the service
	 * 
	 * @return A simple natural name for the service.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Starts the installed service.
	 * 
	 * @throws IOException
	 *             If unable to initiate the service start.
	 */
	public abstract void start() throws IOException;

	/**
	 * Stops the running service.
	 * 
	 * @throws IOException
	 *             If unable to initiate the service stop.
	 */
	public abstract void stop() throws IOException;

	/**
	 * Installs this service in the local service manager.
	 * 
	 * @param options
	 *            The options associated with the new service to be created.
	 * 
	 * @throws IOException
	 */
	public abstract void install(ServiceOptions options) throws IOException;

	/**
	 * Requests the status of the service, as defined by the host's operating system.
	 * 
	 * @return The service status
	 * @throws IOException
	 */
	public abstract ServiceStatus getStatus() throws IOException;

	/**
	 * Returns the options of this service; each platform subclass decides where they come from.
	 */
	public abstract ServiceOptions getOptions() throws IOException;

	/**
	 * Deletes the service from the host's service manager.
	 * 
	 * @throws IOException
	 *             if unable to perform the service uninstall.
	 */
	public abstract void uninstall() throws IOException;

	/**
	 * Creates a new ServiceOptions object for the provided startClass argument. Subclasses may
	 * override this to supply their own ServiceOptions implementation.
	 * 
	 * <p>
	 * This default implementation returns a new ServiceOptions instance.
	 * 
	 * @param startClass
	 *            The fully qualified name of the class that the service will invoke when starting.
	 * 
	 * @return The options objects.
	 */
	public ServiceOptions createDefaultOptions(String startClass)
	{
		// ServiceApplication.installService obtains its options here, so an override changes what
		// every install receives.
		return new ServiceOptions(startClass);
	}

	/**
	 * Defaults to false; ServiceApplication calls setDebug only when --debug was given, so it
	 * never clears a value already set.
	 */
	protected boolean debug;

	/**
	 * Requests the service be run with debugging. By default, this option is <code>false</code>.
	 * 
	 * @param debug
	 *            if <code>true</code>, debugging is requested for the service.
	 */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

}
