package ca.pelvirex.deploy.service;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.List;

/**
 * Provides a method of managing Java processes as services. The registered implementations are
 * searched for one applicable to the host operating system. This class is designed to be extended
 * in order to provide support for the different operating systems that java can be run on.
 * 
 */
@Register
public abstract class ServiceManager
{
	/**
	 * Each registered subclass reports whether it can manage services on the host platform.
	 */
	protected abstract boolean isApplicable();

	/**
	 * Chosen once and reused for all later calls.
	 */
	private static ServiceManager _instance;

	/**
	 * Retrieve the service manager to in order to interact with it.
	 * 
	 * @return the ServiceManager for the operating system.
	 */
	public static ServiceManager getInstance()
	{
		// The first applicable manager in the list returned by loadRegisteredInstances wins; if
		// none applies, the exception is thrown and the next call searches again.
		if (_instance == null) {
			// Load the appropriate class
			List<ServiceManager> vals = ResourceValue.loadRegisteredInstances(ServiceManager.class);
			for (ServiceManager val : vals) {
				if (val.isApplicable()) {
					_instance = val;
					break;
				}
			}
			if (_instance == null)
				throw new IllegalStateException("Unable to find ServiceManager for this platform");
		}
		return _instance;
	}

	/**
	 * Retrieves a Service instance by name.
	 * 
	 * @param name
	 *            Name of the service to retrieve.
	 * @return a service, or <code>null</code> if the service doesn't exist locally.
	 */
	public static Service getService(String name)
	{
		return getInstance()._getService(name);
	}

	/**
	 * Creates a new service, but does not attempt to install it.
	 * 
	 * @param name
	 *            The service's name.
	 * @return the service
	 */
	public static Service createService(String name)
	{
		return getInstance()._createService(name);
	}

	/**
	 * Builds a Service object without installing it.
	 */
	protected abstract Service _createService(String name);

	/**
	 * Returns null for a name unknown to the host, which ServiceApplication relies on before
	 * creating the service.
	 */
	protected abstract Service _getService(String name);
}
