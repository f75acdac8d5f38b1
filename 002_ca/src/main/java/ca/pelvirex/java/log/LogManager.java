/*
 * Sets up log4j at most once, guarded by a static flag under the class lock however many callers
 * ask; declareLogger runs that setup before returning the logger of the class that called it.
 */
package ca.pelvirex.java.log;

import ca.pelvirex.java.util.StackUtil;

import java.io.File;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j once: from etc/logging.xml, else the resource META-INF/etc/logging.xml, else a
 * console appender at INFO.
 */
public class LogManager {

	private static boolean loaded = false;

	public static synchronized void loadLogging()	{

		// The flag is set before configuring, so a configuration that throws is not retried by
		// later calls.
		if(loaded)	return;
		loaded = true;

		File local = new File("etc/logging.xml");
		URL packaged = LogManager.class.getClassLoader().getResource("META-INF/etc/logging.xml");
		// A local file takes precedence over the packaged resource, so a deployment can override
		// the defaults without rebuilding.
		if(local.exists())
			DOMConfigurator.configure(local.getAbsolutePath());
		else if(packaged != null)
			DOMConfigurator.configure(packaged);
		else	{

			BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n")));
			Logger.getRootLogger().setLevel(Level.INFO);

		}

	}

	/**
	 * The logger of the calling class.
	 */
	public static Logger declareLogger()	{

		loadLogging();
		return Logger.getLogger(StackUtil.getCallingClass());

	}

}
