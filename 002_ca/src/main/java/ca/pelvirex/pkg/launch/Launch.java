/*
 * Launches the application named by the jar manifest's Called-Class attribute in a separate JVM,
 * building its class path and native library path from the directory that holds the launcher jar.
 * The constructor reads the manifest and finds the jar and its base directory. launch then fills a
 * fresh JavaCommand in a fixed order: entries from an optional <baseName>.properties file, a
 * splash JVM argument, OS-specific native directories, jars under lib/java, and finally this
 * launcher's own command-line arguments. The child runs with baseDir as its working directory;
 * exit code 69 rebuilds the command and reruns it, and any other code becomes this process's exit
 * code.
 */
package ca.pelvirex.pkg.launch;

import ca.pelvirex.java.run.ProcessRunner;
import ca.pelvirex.java.util.JavaCommand;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This is like the Eclipse launcher.
 * It is the Main-Class that is loaded for double clickable Jars.
 * It builds the right library paths and class paths, and the invokes the main class.
 */
public class Launch{

	/**
	 * Opened lazily by log on the first message after baseDir is known; stays null if the file
	 * cannot be opened, and messages then go to stdout.
	 */
	private PrintWriter logWriter;

	/**
	 * Written by LauncherBuilder.setCalledClass and read by the constructor to pick the class the
	 * child JVM runs.
	 */
	public static final String MANIFEST_CALLED_CLASS = "Called-Class";

	/**
	 * Exit code from the launched process that causes it to be started again
	 */
	public static final int EXIT_RESTART = 69;

	/// the manifest for this jar.
	protected Manifest manifest;

	// the base directory where this jar resides.  This may be the same as the pwd if it was double clicked in a GUI.
	protected File baseDir;

	// Contains the properties loaded from the launcher's .properties file
	protected Properties properties = new Properties();

	/**
	 * Jar file name minus its last four characters, e.g. "app.jar" gives "app"; it names the
	 * .properties and .boot.log files. Set only when the class came from a jar:file: URL,
	 * otherwise it stays null.
	 */
	private String baseName;

	private String mainClassName;

    private final String[] mainArgs;

    /**
     * Set by both loadManifest and establishBaseDir from the same class resource URL.
     */
    private File thisJar;

	protected Launch(String[] inArgs){
		try {
			this.mainArgs = inArgs;
			// Throws IOException when this class was not loaded from a jar; the catch below turns
			// that into a RuntimeException, so construction fails.
			manifest = loadManifest();
			// Must run before the first log call so that messages reach the boot log file instead
			// of stdout.
			establishBaseDir();
			
			mainClassName = manifest.getMainAttributes().getValue(Launch.MANIFEST_CALLED_CLASS);
			if(mainClassName == null){
				throw new RuntimeException("No Wrapped-Main-Class found in manifest");
			}
			log("Main class is: "+mainClassName);
			// Logged only when a subclass of Launch is being constructed.
			if(!getClass().equals(Launch.class)){
				log("Launching with: "+getClass().getName());
			}
		}catch (IOException e) {
			throw new RuntimeException("Unexpected", e);
		}
	}

	public static void main(String[] inArgs){
		new Launch(inArgs).launch();
	}

	/**
	 * Never returns normally: it ends in System.exit with the child's exit code, or with -1 after
	 * printing any Throwable.
	 */
	protected void launch(){
		try {
			int exit;
			// we automatically restart when exit asks for it
			do{
				JavaCommand cmd;
				// A new command on each pass, so a restart does not keep arguments from the
				// previous run.
				cmd = new JavaCommand();
				cmd.setMainClass(mainClassName);
				
	
				// look for a property file
				File propertiesFile = new File(thisJar.getParentFile(), baseName+".properties");
				if(propertiesFile.exists()){
					log("Loading extended launch properties from: "+propertiesFile.getName());
					InputStream propsIn = new FileInputStream(propertiesFile);
					try{
						properties.load(propsIn);
					} finally{
						propsIn.close();
					}
					loadProperties( cmd);
	
				}
	
				// check other manifest args
				addJVMArgs(cmd);
	
				// add native library paths based on OS
				addLibraryPaths(cmd );
	
				// add all libraries and jars to the class path
				addClassPaths(cmd );
	
				// add the mainArgs to this launcher as command line args
				cmd.addApplicationArgs(mainArgs);
	
				// Blocks until the child exits; when that exit code is 69 the loop repeats.
				exit = invoke(cmd);
				if(exit == EXIT_RESTART){	
					System.out.println("Restarting.");
				}
			}while(exit == EXIT_RESTART);
	
			System.exit(exit);
		}catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Each prefix is read as numbered keys starting at 1 and stops at the first missing number, so
	 * classpath1, classpath2, classpath4 gives only the first two. Path entries are tried as
	 * given, then relative to the jar's directory, and are dropped silently when neither exists;
	 * VM and application arguments are added with no check.
	 */
	protected void loadProperties(JavaCommand cmd) throws IOException{
		// Load custom classpath then lib path then VM arguments then application arguments
		int curr=1;
		String value = properties.getProperty("classpath"+curr);
		while(value != null){
			// Variables are expanded before the existence check, so a value such as
			// ${user.home}/x.jar is tested as a real path.
			value = substituteVariables(value);
			log("classpath"+curr+"="+value);
			curr++;
			File tf = new File(value);
			if(!tf.exists()){
				tf = new File(thisJar.getParentFile(), value);
			}
			if(tf.exists()){
				cmd.addToClassPath(makeRelative(tf));
			}
			value = properties.getProperty("classpath"+curr);
		}

		curr=1;
		value = properties.getProperty("librarypath"+curr);
		while(value != null){
			value = substituteVariables(value);
			log("librarypath"+curr+"="+value);
			curr++;
			File tf = new File(value);
			if(!tf.exists()){
				tf = new File(thisJar.getParentFile(), value);
			}
			if(tf.exists()){
				cmd.addToLibraryPath(makeRelative(tf));
			}
			value = properties.getProperty("librarypath"+curr);
		}

		curr=1;
		value = properties.getProperty("vmargument"+curr);
		while(value != null){
			value = substituteVariables(value);
			log("vmargument"+curr+"="+value);
			curr++;
			cmd.addJVMArg(value);
			value = properties.getProperty("vmargument"+curr);
		}

		curr=1;
		value = properties.getProperty("argument"+curr);
		while(value != null){
			value = substituteVariables(value);
			log("argument"+curr+"="+value);
			curr++;
			cmd.addApplicationArg(value);
			value = properties.getProperty("argument"+curr);
		}
	}

	/**
	 * Replaces each ${key} with System.getProperty(key), or with nothing when the property is
	 * unset; "${user.home}/lib" becomes the home directory followed by "/lib". An unclosed "${" is
	 * deleted, so "a${b" becomes "ab". The scan restarts from the beginning after each change, so
	 * "${" text that a substitution brings in is expanded too.
	 */
	private String substituteVariables(String value){
		int pos = value.indexOf("${");
		while(pos > -1){
			int pos2 = value.indexOf("}", pos);
			if(pos2 == -1){
				value = value.substring(0, pos)+value.substring(pos+2);
			}else{
				String key = value.substring(pos+2, pos2);
				String repl = System.getProperty(key);
				if(repl == null){
					repl = "";
				}
				value = value.substring(0, pos)+repl+value.substring(pos2+1);
			}
			pos = value.indexOf("${");
		}
		return value;
	}

	protected void addApplicationArgs(JavaCommand cmd) {
		cmd.addApplicationArgs(mainArgs);
	}

	/**
	 * Finds the jar from the URL of this class's own .class resource and returns that jar's
	 * manifest, also setting thisJar.
	 */
	protected Manifest loadManifest() throws IOException {
		// find the manifest of the jar this class was loaded from
		URL res = Launch.class.getResource(Launch.class.getSimpleName()+".class");
		URLConnection conn = res.openConnection();

		if(!(conn instanceof JarURLConnection)){
			throw new IOException(Launch.class.getName()+" was not loaded from a jar file.  Cannot load relative manifest.  Check classpath: "+
					System.getProperty("java.class.path"));
		}

		JarURLConnection jarConn = (JarURLConnection)conn;

		// Drops the nine-character "jar:file:" prefix and cuts at "!", e.g.
		// "jar:file:/opt/app/app.jar!/ca/.../Launch.class" gives "/opt/app/app.jar"; decoding then
		// turns %20 back into a space.
		String jarFN = res.toString().substring(9);
		jarFN = jarFN.substring(0, jarFN.indexOf("!"));
		try {
			jarFN = URLDecoder.decode(jarFN, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		thisJar = new File(jarFN);
		return jarConn.getManifest();
	}

	/**
	 * Adds the $BASE/lib/native/&lt;os&gt; paths (full os name, then its first word) for the libraries to add during launching.
	 */
	protected void addLibraryPaths(JavaCommand cmd){
		// "Windows 10" becomes "windows 10" with pos 7, so "windows-10" is tried first and then
		// "windows"; a one-word name such as "Linux" is tried only as "linux".
		String osName = System.getProperty("os.name").toLowerCase();
		
		int pos = osName.indexOf(" ");
		osName = osName.replace(" ", "-");
		addOSPath(osName, cmd);
		if(pos > -1){
			addOSPath(osName.substring(0, pos).toLowerCase(), cmd);
		}
	}

	/**
	 * If lib/native/<os> exists, it goes on the library path and its jars go on the class path;
	 * the same then happens for its os.arch subdirectory. A missing OS directory adds nothing, and
	 * its arch subdirectory is not checked.
	 */
	private void addOSPath(String osName, JavaCommand cmd) {
		File nativeDir = new File(baseDir, "lib/native/"+osName);
		if(nativeDir.exists()){
			cmd.addToLibraryPath(makeRelative(nativeDir));

			// The TreeSet sorts the relative paths and drops duplicates, because listFiles returns
			// entries in no guaranteed order.
			TreeSet<String> toAddToCP = new TreeSet<String>();

			for(File curr : nativeDir.listFiles()){
				if(curr.isFile() && curr.getName().toLowerCase().endsWith(".jar")){
					toAddToCP.add(makeRelative(curr));
				}
			}

			for(String curr : toAddToCP){
				cmd.addToClassPath(curr);
			}

			nativeDir = new File(nativeDir, System.getProperty("os.arch"));
			if(nativeDir.exists()){
				cmd.addToLibraryPath(makeRelative(nativeDir));

				toAddToCP.clear();

				for(File curr : nativeDir.listFiles()){
					if(curr.isFile() && curr.getName().toLowerCase().endsWith(".jar")){
						toAddToCP.add(makeRelative(curr));
					}
				}

				for(String curr : toAddToCP){
					cmd.addToClassPath(curr);
				}
			}

		}
	}

	/**
	 * Wrapped-SplashScreen-Image wins over SplashScreen-Image; the value is passed to the child
	 * unchanged as -splash:<value>.
	 */
	protected void addJVMArgs(JavaCommand cmd) {
		Attributes attrs = manifest.getMainAttributes();

		String nextSplashScreenImage = attrs.getValue("Wrapped-SplashScreen-Image");
		if(nextSplashScreenImage == null){
			nextSplashScreenImage = attrs.getValue("SplashScreen-Image");
		}
		if(nextSplashScreenImage != null){
			cmd.addJVMArg("-splash:"+nextSplashScreenImage);
		}
	}

	/**
	 * Starts the child in baseDir, closes this JVM's own splash only after the child has started,
	 * then waits and returns the child's exit code.
	 */
	protected int invoke(JavaCommand cmd) throws IOException, InterruptedException {
		log("Setting pwd: "+baseDir.getAbsolutePath());
		log("Running: "+cmd);
		ProcessRunner runner = new ProcessRunner(cmd.toArray());
		runner.setWorkingDir(baseDir);
		runner.setVerbose();
		runner.setQuiet(true);
		runner.start();
		// The headless check comes first because SplashScreen.getSplashScreen throws
		// HeadlessException in a headless environment.
		SplashScreen ss = GraphicsEnvironment.isHeadless() ? null : SplashScreen.getSplashScreen();
		if(ss != null) ss.close();
		return runner.waitFor();
	}

	/**
	 * Adds all jars in the lib/java directory
	 */
	protected void addClassPaths(JavaCommand cmd) throws IOException{
		// The four architecture folders are skipped except the one equal to os.arch; on amd64,
		// lib/java/amd64 is kept and lib/java/x86 is skipped. An os.arch not in the list leaves
		// all four skipped.
		List<File> toIgnore = new ArrayList<File>();

		// Jars under lib/java and its subdirectories but the other architectures' folders, ordered by
		// path relative to baseDir. For example, lib/java/amd64/x.jar comes before lib/java/b.jar.
		Map<String, File> sortedFiles = new TreeMap<String, File>();
		File libDir = new File(baseDir, "lib/java");
		if(libDir.exists()){
			toIgnore.add(new File(libDir, "ppc"));
			toIgnore.add(new File(libDir, "x86"));
			toIgnore.add(new File(libDir, "amd64"));
			toIgnore.add(new File(libDir, "sparc"));
			File nativeDir = new File(libDir, System.getProperty("os.arch"));
			toIgnore.remove(nativeDir);
			addFiles(libDir, sortedFiles, toIgnore, true);
		}
		for(File curr : sortedFiles.values()){
			cmd.addToClassPath(makeRelative(curr));
		}
	}

	/**
	 * Strips baseDir and the separator after it, e.g. baseDir /opt/app and /opt/app/lib/java/a.jar
	 * give "lib/java/a.jar"; other paths stay absolute. Relative entries resolve because the
	 * child's working directory is baseDir.
	 */
	private String makeRelative(File curr) {
		String bd = baseDir.getAbsolutePath();
		if(curr.getAbsolutePath().startsWith(bd)){
			return curr.getAbsolutePath().substring(bd.length()+1);
		}else{
			return curr.getAbsolutePath();
		}
	}

	/**
	 * Keys are canonical paths made relative to baseDir; the TreeMap orders them across every
	 * level of recursion, and a duplicate key replaces the earlier file. A null toIgnore skips
	 * nothing.
	 */
	private void addFiles(File currDir, Map<String, File> sortedFiles, List<File> toIgnore, boolean recurse) throws IOException {
		// files ordered alphabetically
		for(File curr : currDir.listFiles()){
			if(curr.isFile() && curr.getName().toLowerCase().endsWith(".jar") && (toIgnore == null ||!toIgnore.contains(curr))){
				String key = curr.getCanonicalPath();
				if(key.startsWith(baseDir.getAbsolutePath())){
					key = key.substring(baseDir.getAbsolutePath().length()+1);
				}
				sortedFiles.put(key, curr);
			}
		}

		// add the subdirs so they appear later in the class path list
		if(recurse){
			for(File curr : currDir.listFiles()){
				if(curr.isDirectory() && (toIgnore == null || !toIgnore.contains(curr))){
					addFiles(curr, sortedFiles, toIgnore, recurse);
				}
			}
		}
	}

	/**
	 * Only a jar:file: resource URL gives a real location; otherwise baseDir falls back to "." and
	 * baseName stays null. The directory is created if it is missing.
	 */
	public void establishBaseDir(){
		// try to find the installed location
		URL res = Launch.class.getResource(Launch.class.getSimpleName()+".class");
		if(res!= null) {
			String loc = res.toString();
			if(loc.startsWith("jar:file:")){
				loc = loc.substring(9);
				loc = loc.substring(0, loc.indexOf("!"));
				try {
					loc = URLDecoder.decode(loc, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				thisJar = new File(loc);
				
				baseName = thisJar.getName().substring(0, thisJar.getName().length()-4);
				try {
					baseDir = thisJar.getParentFile().getCanonicalFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(baseDir == null){
			baseDir = new File(".");
		}
		
		if(!baseDir.exists()){
			baseDir.mkdirs();
		}
		
		log("BaseDir is: "+baseDir.getAbsolutePath());
	}
	
	/**
	 * Before baseDir is set, messages go to stdout. After that, the first call opens
	 * <baseName>.boot.log with FileWriter, which truncates an existing file, and each message is
	 * flushed at once.
	 */
	protected void log(String msg){
		if(baseDir == null){
			System.out.println(msg);
			return;
		}
		if(logWriter == null){
			File logFile = new File(baseDir, baseName+".boot.log");
			System.out.println("Logging bootstrap to: "+logFile.getAbsolutePath());
			try {
				logWriter = new PrintWriter(new FileWriter(logFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(logWriter != null){
			logWriter.println(msg);
			logWriter.flush();
		}else{
			System.out.println(msg);
		}
	}

	/**
	 * Appends the exception's stack trace to the message, when one is given, and writes the result
	 * through log.
	 */
	protected void error(String msg, IOException e){
		String toLog = "ERROR: "+msg;
		if(e != null){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try{	
				e.printStackTrace(pw);
			}finally{
				pw.close();
				try {
					sw.close();
				} catch (IOException e1) {
					e.printStackTrace();
				}
			}
			toLog += "\n"+sw;
		}
		log(toLog);
	}
	
}
