package ca.pelvirex.deploy.service;

import ca.pelvirex.java.util.JavaCommand;
import ca.pelvirex.java.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the input options for creating a new service entry. This provides a common format for
 * processes to communicate to the install. The options here are normalized as much as possible.
 * 
 */
public class ServiceOptions
{
	/**
	 * Required: getLogOut derives the default log name from it, so a null start class fails there.
	 */
	private final String startClass;

	public static enum LogMode
	{
		Append, Overwrite
	};

	public static enum Startup
	{
		Automatic, Manual
	};

	/**
	 * Resolved once, when this instance is constructed.
	 */
	private String javaCommand = JavaCommand.JAVA_BINARY.getAbsolutePath();
	/**
	 * Never null; getJvmOptions returns a copy with the class path added, so this list itself
	 * never holds the class path option.
	 */
	private final List<String> jvmOptions = new ArrayList<>();
	private String startMethod;
	/**
	 * Null means no parameters are passed to the start method.
	 */
	private String[] startParams;
	private String stopClass;
	private String stopMethod;
	private String[] stopParams;
	private File logOut;
	private File logErr;// Defaults to logOut
	/**
	 * Null until setLogFiles is called; there is no default mode.
	 */
	private LogMode logMode;
	private File currentDir;
	private String[] path;
	private String depends;
	private Startup startup;
	/**
	 * Both timeouts stay -1 until set; the setters accept any int.
	 */
	private int startupTimeoutInS = -1;
	private int shutdownTimeoutInS = -1;
	private String user;
	private String password;
	private String description;
	/**
	 * Entries keep insertion order, duplicates included, and are joined only when getJvmOptions
	 * builds its result.
	 */
	private final ArrayList<String> classPath = new ArrayList<>();

	/**
	 * Allows the definition of a ServiceOptions. This object is used to define the configuration
	 * that a service should be created with.
	 * 
	 * @param startClass
	 *            java class to dynamically be invoked when the service is started.
	 */
	public ServiceOptions(String startClass)
	{
		this.startClass = startClass;
	}

	/**
	 * Defines the path to the java command to be run. By default, this is the absolute path of
	 * {@link JavaCommand#JAVA_BINARY}.
	 * 
	 * @param javaCommand
	 *            Command to be used when invoking JVM.
	 */
	public void setJavaCommand(String javaCommand)
	{
		this.javaCommand = javaCommand;
	}

	/**
	 * Defines a JVM Option to be passed to the JVM. For example, <code>"-Xss256k"</code> could be
	 * used to change the JVM's thread stack size to 256 kilo-bytes.
	 * 
	 * @param option
	 */
	public void addJVMOption(String option)
	{
		this.jvmOptions.add(option);
	}

	/**
	 * Overrides the JVM options that are associated with this instance.
	 * 
	 * @param opts
	 */
	public void setJVMOptions(String[] opts)
	{
		// Replaces, not appends; a null array throws NullPointerException after the existing
		// options are already cleared.
		this.jvmOptions.clear();
		for (final String opt : opts)
			this.jvmOptions.add(opt);
	}

	/**
	 * Specifies the static class method to run by the JVM when the service starts.
	 * 
	 * @param startMethod
	 *            Name of a static method name to execute when the background service is invoked.
	 */
	public void setStartMethod(String startMethod)
	{
		this.startMethod = startMethod;
	}

	/**
	 * Instructs the start class and start method to be executed with a certain set of parameters.
	 * 
	 * @param parameters
	 *            Array of parameters to invoke the start method with, or
	 *            <code>(String[])null</code> if passing no parameter arguments.
	 */
	public void setStartParameters(String[] parameters)
	{
		// The array is stored as given, so later changes to the caller's array show through here.
		this.startParams = parameters;
	}

	/**
	 * An alternate method to stop the background process by running a class method.
	 * 
	 * @param stopClass
	 *            Class containing the method to execute to shutdown the background service.
	 * @param stopMethod
	 *            Name of the method to execute to shutdown the background service.
	 * @param stopParams
	 *            Parameters to pass to the stop method
	 */
	public void setStopMethod(String stopClass, String stopMethod, String[] stopParams)
	{
		this.stopClass = stopClass;
		this.stopMethod = stopMethod;
		this.stopParams = stopParams;
	}

	/**
	 * Instructs the output files to be used for the service. By default, the log file is named
	 * after the start class in the logs directory below the current directory.
	 * 
	 * @param out
	 *            the output log file
	 * @param err
	 *            the error log file, or null to use the output log file.
	 * @param mode
	 *            whether to append to or overwrite existing log files.
	 */
	public void setLogFiles(File out, File err, LogMode mode)
	{
		this.logOut = out;
		// A null err makes getLogErr fall back to the output log.
		this.logErr = err;
		this.logMode = mode;
	}

	/**
	 * Defines the directory to be used when executing a new program. By default, this is the
	 * canonical form of the process's current directory.
	 * 
	 * @param currDir
	 */
	public void setCurrentDir(File currDir)
	{
		this.currentDir = currDir;
	}

	/**
	 * Defines the PATH environment variable to be used when running the java process.
	 * 
	 * @param path
	 */
	public void setPath(String[] path)
	{
		this.path = path;
	}

	/**
	 * Asks the service to depend on some other service. For example, this is used to tell the
	 * process to wait for the network to be up before trying to start and expose a web service.
	 * 
	 * @param otherService
	 *            Target service to wait for (ie: sshd).
	 */
	public void setDepends(String otherService)
	{
		this.depends = otherService;
	}

	/**
	 * Sets how the service is started when the computer boots.
	 * 
	 * @param startup
	 *            Reflects the Automatic or Manual start option.
	 */
	public void setStartup(Startup startup)
	{
		this.startup = startup;
	}

	/**
	 * The amount of time to wait for the background process to start up.
	 * 
	 * @param seconds
	 *            Number of seconds to wait before the service is considered started.
	 */
	public void setStartupTimeoutInS(int seconds)
	{
		this.startupTimeoutInS = seconds;
	}

	/**
	 * The amount of time to wait for the background process to shut down.
	 * 
	 * @param seconds
	 *            Number of seconds to wait for a background process shutdown.
	 */
	public void setShutdownTimeoutInS(int seconds)
	{
		this.shutdownTimeoutInS = seconds;
	}

	/**
	 * If provided, the service will be run under this user's context.
	 * 
	 * @param user
	 *            name of the user
	 * @param password
	 *            password for the user
	 */
	public void setCredentials(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	/**
	 * Specifies the description text to use when providing information about the service.
	 * 
	 * @param desc
	 */
	public void setDescription(String desc)
	{
		this.description = desc;
	}

	/**
	 * Intended to identify which Java executable should be used for this service entry. Currently
	 * only dumps the system properties.
	 * 
	 * @return always null.
	 */
	protected File detectJavaCommand()
	{
		// Always returns null; the only effect is dumping the system properties.
		final File ret = null;

		Util.dumpSystemProperties();

		return ret;
	}

	/**
	 * Returns the class that the service will run when started.
	 * 
	 * @return the className
	 */
	public String getStartClass()
	{
		return this.startClass;
	}

	/**
	 * JVM options to pass to the runtime. This value will not be <code>null</code>. The returned
	 * list is a copy; modifying it does not change this instance.
	 * 
	 * The ClassPath information is also added as a JVM option.
	 * 
	 * @return parameters to pass to the JVM. This is an ArrayList.
	 */
	public List<String> getJvmOptions()
	{
		// The class path option is always last; for example, entries a.jar and lib/b.jar on a
		// system whose separator is ':' give -Djava.class.path=a.jar:lib/b.jar.
		final List<String> args = new ArrayList<>(this.jvmOptions);
		if (!this.classPath.isEmpty()) {
			String cpArg = "";
			for (String cp : this.classPath) {
				// The separator goes only between entries, never before the first.
				if (cpArg.length() > 0)
					cpArg += System.getProperty("path.separator");
				cpArg += cp;
			}
			args.add("-Djava.class.path=" + cpArg);
		}
		return args;
	}

	/**
	 * Retrieves the optionally defined Start Method name.
	 * 
	 * @return The method that will be invoked once the service is started.
	 */
	public String getStartMethod()
	{
		return this.startMethod;
	}

	/**
	 * The List of parameters to pass to the start method. If no parameters should be passed to the
	 * method(s), this will be null.
	 * 
	 * @return The List, or null
	 */
	public String[] getStartParams()
	{
		return this.startParams;
	}

	/**
	 * Retrieves the optionally defined Stop Method class.
	 * 
	 * @return The class whose method will be invoked when the service is stopped, or null.
	 */
	public String getStopClass()
	{
		return this.stopClass;
	}

	/**
	 * Retrieves the optionally defined Stop Method name.
	 * 
	 * @return The method that will be invoked once the service is stopped, or null.
	 */
	public String getStopMethod()
	{
		return this.stopMethod;
	}

	/**
	 * The List of parameters to pass to the stop method. If no parameters should be passed to the
	 * method(s), this will be null.
	 * 
	 * @return The List, or null
	 */
	public String[] getStopParams()
	{
		return this.stopParams;
	}

	/**
	 * The log file for services.
	 * 
	 * @return the log file for this service. If no input was provided, the current directory +
	 *         "/logs/" + [simple start class name].service.log will be returned instead.
	 */
	public File getLogOut()
	{
		if (this.logOut == null) {
			// Only the package is removed; for example, ca.pelvirex.Foo gives <current
			// dir>/logs/Foo.service.log. The name is rebuilt on each call, so it follows a later
			// setCurrentDir.
			String ln = this.startClass;
			final int pos = ln.lastIndexOf(".");
			if (pos > -1)
				ln = ln.substring(pos + 1);
			return new File(getCurrentDir(), "logs/" + ln + ".service.log");
		}
		else {
			return this.logOut;
		}
	}

	/**
	 * The log file for error output.
	 * 
	 * @return the error log file for this service. If no input was provided, the output log file
	 *         from {@link #getLogOut()} will be returned instead.
	 */
	public File getLogErr()
	{
		// Shares the output log, default or explicit, when no error log was set.
		if (this.logErr == null)
			return getLogOut();
		else
			return this.logErr;
	}

	/**
	 * Defines what to do with previous log files.
	 * 
	 * @return either Append or Overwrite, or null if not set.
	 */
	public LogMode getLogMode()
	{
		return this.logMode;

	}

	/**
	 * Defines the current directory of the java service.
	 * 
	 * @return the configured directory, or the current directory if none was set.
	 */
	public File getCurrentDir()
	{
		if (this.currentDir == null) {
			// Evaluated on each call. If canonicalisation fails, the relative "." is returned,
			// which resolves against whatever directory is current when it is used.
			try {
				return new File(".").getCanonicalFile();
			}catch(IOException ioe) {
				return new File(".");
			}
		}
		else
			return this.currentDir;
	}

	/**
	 * Allows the process to run with the defined path.
	 * 
	 * @return the path elements
	 */
	public String[] getPath()
	{
		return this.path;
	}

	/**
	 * Retrieve dependencies
	 * 
	 * @return The service to depend on.
	 */
	public String getDepends()
	{
		return this.depends;
	}

	/**
	 * Retrieve the Startup mode of this service.
	 * 
	 * @return The startup mode.
	 */
	public Startup getStartup()
	{
		return this.startup;
	}

	/**
	 * Retrieve the Startup timeout in seconds.
	 * 
	 * @return The timeout.
	 */
	public int getStartupTimeoutInS()
	{
		return this.startupTimeoutInS;
	}

	/**
	 * Retrieve the shutdown timeout in seconds.
	 * 
	 * @return The timeout.
	 */
	public int getShutdownTimeoutInS()
	{
		return this.shutdownTimeoutInS;
	}

	/**
	 * Retrieves the user to run the process as.
	 * 
	 * @return the user to use for the background process, or null if not set.
	 */
	public String getUser()
	{
		return this.user;
	}

	/**
	 * retrieves the password for the user provided in <code>getUser()</code>.
	 * 
	 * @return the password for the user with matching credentials specified in <code>getUser()
	 *         </code>.
	 */
	public String getPassword()
	{
		return this.password;
	}

	/**
	 * The description text to use.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * The java command to use to run the service.
	 * 
	 * @return the java command with path
	 */
	public String getJavaCommand()
	{
		return this.javaCommand;
	}

	/**
	 * Adds a path to the java class path. When defined, the path will be provided to the
	 * java.class.path variable.
	 * 
	 * @param path
	 *            class path entry to add.
	 */
	public void addToClassPath(String path)
	{
		// No duplicate check; adding a path twice lists it twice in the JVM option.
		this.classPath.add(path);
	}

	/**
	 * Helper method that adds all elements of this JVM's java.class.path to the class path.
	 */
	public void absorbClasspath()
	{
		// Calling this twice adds every entry again. An empty java.class.path still yields one
		// empty entry, so a bare -Djava.class.path= is produced.
		final String[] cp = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		for (String curr : cp)
			addToClassPath(curr);
	}
}
