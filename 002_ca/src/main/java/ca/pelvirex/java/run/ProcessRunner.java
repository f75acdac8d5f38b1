/*
 * Runs an external command through Runtime.exec, with optional extra environment entries and a
 * working directory, and waits for it to end. run() starts the process, tells a listener, then
 * calls waitFor(). waitFor() either discards both output streams and blocks, or polls every 500 ms
 * to pass ready lines to the listener, a verbose echo, the captured text and a rolling list of
 * error lines. With a max time set, an ExpireCheckThread destroys the process once the deadline
 * passes and waitFor() throws KilledException. start() reads the configuration, so the chained
 * setters belong before it.
 */
package ca.pelvirex.java.run;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls out to Exec.
 */

public class ProcessRunner {

	/**
	 * When true, start() opens line readers and shuffle appends every stdout and stderr line to
	 * output; getCapturedOutput() refuses to work without it.
	 */
	private transient boolean captureOuts = false;
	private transient String output ;

	protected transient boolean verbose = false;
	private transient Process p;
	private transient boolean quiet;
	private transient boolean killed;
	private transient boolean sim;
	/**
	 * Set by killAndThrow; after cleanup, waitFor rethrows it wrapped in a KilledException.
	 */
	private transient Exception throwOnKill;
	private BufferedReader ein;
	private BufferedReader in;
	
	private final Map<String, String> envMap = new HashMap<String, String>();
	private File workingDir = null;
	private RunListener listener;
	/**
	 * Recent stderr lines, reported by runAssert and waitForAssert when the exit code is non-zero.
	 */
	private final List<String> errors = new ArrayList<String>();
	/**
	 * Milliseconds, compared against System.currentTimeMillis(); 0 means no limit, and waitFor
	 * only starts a timer when it is above 0.
	 */
	private long maxTime;
	/**
	 * Set by start(); 0 means not started, which makes waitFor start the process itself and makes
	 * hasExpired report false.
	 */
	private long startTime = 0;
	private ExpireCheckThread timerThread;
	protected transient String[] cmd;
	private static final int MAX_SAVED_ERROR_LINES = 100;
	
	public class KilledException extends RuntimeException{
		
		public KilledException(String msg, Exception e){
			super(msg, e);
		}
		public KilledException(String msg){
			super(msg);
		}
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Starts itself as a daemon from its constructor and checks the deadline every 500 ms until
	 * finish() is called; on expiry it flags expired and destroys the process, which also ends a
	 * read blocked in waitFor.
	 */
	public class ExpireCheckThread extends Thread{
		public boolean finished;
		public boolean expired = false;
		
		public ExpireCheckThread() {
			super("expire-checker");
			this.setDaemon(true);
			this.start();
		}

		@Override
		public void run() {
			while( !finished){
				if (hasExpired()){
					this.expired = true;
					if ( p != null ){
						p.destroy();
					}
					return;
				}else{
					synchronized (this) {
						try{
							sleep(500);
						}catch( InterruptedException e){
							
						}
					}
				}
			}
		}
		
		public void finish(){
			this.finished = true;
		}
	}
	public ProcessRunner( String[] cmd){
		this.cmd = cmd;
	}
	public ProcessRunner( List<String> cmdList){
		this(listToArray(cmdList));
	}
	/**
	 * Splits on single spaces, so quoted arguments are not kept together, and "ls  -l" yields the
	 * three entries "ls", "" and "-l".
	 */
	public ProcessRunner( String cmd){
		this(cmd.split(" "));
	}

	/**
	 * Cause generated output to be captured by the ProcessRunner.  Output can be retrieved via <code>getCapturedOutput()</code>
	 * @return this runner
	 */
	public ProcessRunner captureOutput(){
		this.captureOuts = true;
		return this;
	}

	public ProcessRunner simulate(){
		this.sim = true;
		return this;
	}

	protected static String[] listToArray(List<String> cmdList){
		String [] cmd = new String[cmdList.size()];
		for( int i=0; i<cmdList.size();i++){
			cmd[i] = cmdList.get(i);
		}
		return cmd;
	}
	/**
	 * In simulate mode it only logs the command and returns 0; otherwise the listener gets onStart
	 * after launch and onFinish with the exit code that waitFor returns.
	 */
	public int run() throws IOException{
		if ( sim ){
			logInfo("Would exec: "+ cmdArrayToString(this.cmd));
			return 0;
		}
		this.start();
		if ( listener != null){
			listener.onStart(this);
		}
		int exit = waitFor();
		if (listener != null){
			listener.onFinish(this, exit);
		}
		return exit;
	}
	protected void logInfo(String msg){
		System.out.println(msg);
	}
	
	protected void logWarn(String msg){
		logInfo("WARN: "+msg);
	}

	/**
	 * Null entries are skipped and entries containing a space are quoted, so {"cp", "my file",
	 * null} becomes cp "my file".
	 */
	public static String cmdArrayToString(String[] cmd){
		String res = "";
		for (String curr: cmd){
			if ( curr != null ){
				if ( res.length() > 0){
					res += " ";
				}
				if ( curr.contains(" ")){
					res += "\""+curr+"\"";
				}else{
					res += curr;
				}
			}
		}
		return res;
	}

	public int exec() throws IOException, InterruptedException {
		return run();
	}
	public void execAssert() throws IOException {
		runAssert();
	}

	public ProcessRunner addEnvironment( String key, String value){
		envMap.put(key, value);
		return this;
	}
	/**
	 * A null envp makes the child inherit this process's environment; once any entry is added,
	 * envp holds only the envMap entries.
	 */
	public Process start() throws IOException{
		if ( sim  ){
			logInfo("Would exec: "+getCommandString());
			return null;
		}
		if (!quiet){
			logInfo("Running: "+getCommandString());
		}
		String[] envp = null;
		
		if (!envMap.isEmpty()){
			envp= new String[ envMap.size()];
			int i = 0;
			for (String key: envMap.keySet()){
				envp[i] = key + "=" +envMap.get(key);
				i++;
			}
		}

		if ( workingDir != null){
			p = Runtime.getRuntime().exec(cmd, envp, workingDir);
		}else{
			p = Runtime.getRuntime().exec(cmd, envp);
		}

		// The readers exist only in this case, which is exactly when waitFor takes its polling
		// branch that reads them.
		if ( (this.listener != null) || captureOuts || verbose){
			output = "";
			in = new BufferedReader(new InputStreamReader( p.getInputStream()));
			ein = new BufferedReader(new InputStreamReader( p.getErrorStream()));
			killed = false;
		}
		this.startTime = System.currentTimeMillis();
		return p;
	}
	public ProcessRunner setWorkingDir( File dir) {
		this.workingDir  = dir;
		return this;
	}

	/**
	 * Starts the process if start() has not run, then blocks until it exits, is killed or passes
	 * maxTime, and always closes the streams and destroys the handle in the outer finally.
	 */
	public int waitFor() throws IOException {
		if ( startTime == 0){
			start();
		}
		int exit = 0;
		try{
			// Without a listener, capture or verbose, the child's output is read and dropped while
			// the thread just blocks. Otherwise it polls every 500 ms, draining whatever lines are
			// ready.
			if (  (this.listener == null) && ! captureOuts && !verbose){ 
				timerThread = null;
				if ( this.maxTime > 0){
					timerThread = new ExpireCheckThread();
				}
				// Draining both pipes on background threads stops the child from stalling on a
				// full pipe buffer while this thread sits in p.waitFor().
				discard(p.getInputStream());
				discard(p.getErrorStream());
				try{
					exit = p.waitFor();
				}catch( InterruptedException e){
					Thread.currentThread().interrupt();
					killAndThrow(e);
				}
				// An expired timer has already returned on its own, so only a live one needs
				// stopping.
				if ( (timerThread != null) && !timerThread.expired){
					timerThread.finish();
					timerThread.interrupt();
				}
			}else{
				// The timer's destroy also ends a readLine blocked on a partial line.
				timerThread = null;
				if ( this.maxTime > 0){
					timerThread = new ExpireCheckThread();
				}
				try{
					while( !killed ){
						if ( hasExpired() ){
							this.killed = true;
						}
						shuffle(in, ein);
						try{
							// exitValue() throws IllegalThreadStateException while the child runs;
							// the catch waits up to 500 ms on p's monitor, which stop() and kill()
							// notify to cut the wait short.
							exit = p.exitValue();
							break;
						}catch( IllegalThreadStateException e){
							synchronized( p ){
								try{
								p.wait(500);
								}catch( InterruptedException e1){
									Thread.currentThread().interrupt();
									killAndThrow(e1);
								}
							}
						}
					}
					// Drains lines written between the last poll and the exit.
					shuffle(in, ein);
				}finally{
					if ( timerThread != null){
						timerThread.finish();
						timerThread.interrupt();
					}
					in.close();
					ein.close();
					in = null;
					ein = null;
				}
			}
		}finally{
			close();
		}
		// The deadline is checked against the clock after cleanup, so a process that exits just
		// before the deadline but returns here after it still ends in KilledException.
		if ( hasExpired()){
			throw new KilledException("Maximum time of: "+maxTime + " has expired.  Process did not finish.");
		}
		p = null;
		if ( throwOnKill != null){
			throw new KilledException("thrown on kill", throwOnKill);
		}
		if (captureOuts && ( output.length() > 0)){
			parseCaptured(output);
		}
		return exit;
	}
	public void waitForAssert() throws  IOException, InterruptedException{
		int exit = waitFor();
		if ( exit != 0 ){
			String msg = "";
			for (String error: errors){
				msg += "\t"+error+"\n";
			}
			throw new IOException("Process: "+getCommandString()+" exited with: "+exit +"\nLast errors were:\n"+msg);
		}
	}
	public void close() {
		closeStreams(p);
		if ( p != null ){
			p.destroy();
		}
	}

	/**
	 * The thread is a daemon, so a child that never closes its stream does not keep the JVM alive.
	 */
	private static void discard(final InputStream aStream){
		Thread t = new Thread(() -> {
			try{
				aStream.transferTo(OutputStream.nullOutputStream());
			}catch( IOException e){
			}
		}, "discard-output");
		t.setDaemon(true);
		t.start();
	}

	public static void closeStreams(Process p ){
		if ( p == null ){
			return;
		}
		closeQuietly(p.getErrorStream());
		closeQuietly(p.getInputStream());
		closeQuietly(p.getOutputStream());
	}

	private static void closeQuietly(InputStream aStream) {
		if ( aStream == null){
			return;
		}
		try {
			aStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private static void closeQuietly(OutputStream aStream){
		if (aStream == null){
			return;
		}
		try {
			aStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean hasExpired() {
		if ( this.maxTime == 0 ){
			return false;
		}
		if ( startTime == 0 ){
			return false;
		}
		if ( System.currentTimeMillis() > ( this.startTime + this.maxTime)){
			return true;
		}
		return false;
	}

	protected void parseCaptured(String output){
	}
	public boolean isRunning() {
		if ( p == null ){
			return false;
		}
		try{
			p.exitValue();
			return false;
		}catch( IllegalThreadStateException e){
			return true;
		}
	}

	/**
	 * Reads only while ready(), so it never blocks on an idle stream. A line holding a carriage
	 * return keeps only the text after the first one, so "10%\r20%" becomes "20%". Stdout lines go
	 * to onReadLine, the verbose echo, the listener and output. Stderr lines go to errors,
	 * onReadErrorLine, the listener and output.
	 */
	private void shuffle( BufferedReader in, BufferedReader ein) throws IOException {
		String line="";
		while( in.ready() ){
			line = in.readLine();
			if ( line.contains("\r")){
				line = line.substring(line.indexOf("\r")+1);
			}
			onReadLine(line);
			if ( verbose){
				System.out.println(line);
			}
			if ( listener != null){
				listener.onReadLine(this, RunListener.Source.STD_OUT, line);
			} 
			if (captureOuts){
				output += line+"\n";
			}
		}
		while( ein.ready() ){
			line = ein.readLine();
			if ( line.contains("\r")){
				line = line.substring(line.indexOf("\r")+1);
			}
			// The size is checked before adding, so the list holds at most 101 lines.
			if ( errors.size() > MAX_SAVED_ERROR_LINES ){
				errors.remove(0);
			}
			this.errors.add(line);
			onReadErrorLine(line);
			if ( listener != null){
				listener.onReadLine(this, RunListener.Source.STD_ERR, line);
			}
			if (captureOuts){
				output += line+"\n";
			}
		}
	}

	protected void onReadErrorLine(String line) {
		System.err.println(line);
	}

	protected void onReadLine(String line) {
	}

	/**
	 * Runs the command and turns a non-zero exit into an IOException that lists the saved stderr
	 * lines.
	 */
	public void runAssert() throws IOException {
		int exit = run();
		if ( exit != 0 ){
			String msg = "";
			for (String error: errors){
				msg += "\t"+error+"\n";
			}
			throw new IOException("Process: "+getCommandString()+" exited with: "+exit +"\nLast errors were:\n"+msg);
		}
	}

	public String getCapturedOutput() {
		if (!captureOuts ){
			throw new IllegalStateException("Tried to get ouput without first calling setCaptureOutput()");
		}
		return output;
	}

	public ProcessRunner setVerbose(){
		this.verbose = true;
		return this;
	}

	/**
	 * Destroys the child, waits 1 s, then checks the exit up to five more times at 1 s intervals.
	 * It then wakes waitFor's wait on p. If the child is still alive, it drops the handle and sets
	 * killed so the polling loop ends.
	 */
	public void stop() {
		if ( this.isRunning() ){
			p.destroy();
			try{
				Thread.sleep(1000);
			}catch( InterruptedException e1){
			}
			int count = 0;
			while( count < 5){
				try{
					if ( p != null){
						p.exitValue();
					}
					logInfo("Stopped");
					break;
				}catch( IllegalThreadStateException e){
					try{
						Thread.sleep(1000);
					}catch( InterruptedException e1){
					}
					count++;
				}
			}
			synchronized( p ){
				p.notifyAll();
			}
			if ( count >= 5){
				logWarn("Process did not finish within 5s.  Marking as killed and detaching.");
				p = null;
				this.killed = true;
			}
		}
	}

	/**
	 * Unlike stop(), it does not wait for the child to exit; clearing p and setting killed ends
	 * the polling loop in waitFor.
	 */
	public void kill() {
		p.destroy();
		synchronized( p ){
			p.notifyAll();
		}
		logWarn("Forcefully killed.");
		p = null;
		this.killed = true;
	}

	public void killAndThrow( Exception e) {
		this.throwOnKill = e;
		kill();
	}

	public String getCommandString() {
		return cmdArrayToString(this.cmd);
	}

	public ProcessRunner setQuiet( boolean quiet){
		this.quiet = quiet;
		return this;
	}

	public Process getProcess() throws IllegalStateException {
		if (p == null){
			throw new IllegalStateException("Not started");
		}
		return p;
	}

	/**
	 * Must be called before start(), since start() only opens the readers when a listener, capture
	 * or verbose is set.
	 */
	public void captureOutput(RunListener listener) {
		this.listener = listener;
	}
	public ProcessRunner setMaxTime( long maxTime) {
		this.maxTime = maxTime;
		return this;
	}

	public interface RunListener {
		public enum Source{ STD_ERR, STD_OUT};
		
		public void onStart ( ProcessRunner simpleRunner);
		public void onReadLine( ProcessRunner simpleRunner, Source source, String line );
		public void onFinish( ProcessRunner simpleRunner, int exit);
	}

	/**
	 * Empty implementations, so a subclass overrides only the callbacks it needs.
	 */
	public static class RunListenerAdaptor implements RunListener{

		@Override
		public void onStart(ProcessRunner simpleRunner) {
		}

		@Override
		public void onReadLine(ProcessRunner simpleRunner, Source source, String line) {
		}

		@Override
		public void onFinish(ProcessRunner simpleRunner, int exit) {
		}
		
	}
}
