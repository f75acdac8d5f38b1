/*
 * Sends ProcessRunner's messages to a log4j logger, and echoes child output only when debug
 * logging is enabled.
 */
package ca.pelvirex.java.run;

import java.util.List;

import org.apache.log4j.Logger;

public class SimpleRunner extends ProcessRunner {

	private final static Logger log = Logger.getLogger(SimpleRunner.class);

	
	public SimpleRunner(List<String> cmdList) {
		this(listToArray(cmdList));
	}

	public SimpleRunner(String cmd) {
		this(cmd.split(" "));
	}

	public SimpleRunner(String[] cmd) {
		super(cmd);
		// Ties the echo of child stdout to the logger's debug level.
		this.verbose=log.isDebugEnabled();
	}
	
	protected void logInfo(String msg){
		log.info(msg);
	}
	
	protected void logWarn(String warn){
		log.warn(warn);
	}

}
