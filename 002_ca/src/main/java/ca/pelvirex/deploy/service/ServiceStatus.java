package ca.pelvirex.deploy.service;

/**
 * A service status object that provides details about the currently running service.
 * 
 */
public class ServiceStatus
{
	/**
	 * Status text is kept exactly as the platform gave it; toString returns it unchanged for
	 * --status output.
	 */
	private final String val;

	/**
	 * Simple status object to store a service status.
	 * 
	 * @param val
	 *            values to display
	 */
	public ServiceStatus(String val)
	{
		this.val = val;
	}

	@Override
	public String toString()
	{
		return this.val;
	}
}
