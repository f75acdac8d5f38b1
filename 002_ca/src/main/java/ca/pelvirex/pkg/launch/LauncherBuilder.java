/*
 * Builds a launcher jar named <baseName>.jar holding Launch, a boot class, ProcessRunner and
 * JavaCommand, plus an optional splash, with a manifest carrying Called-Class and Base-Name. When
 * any extra class path, library path, VM argument or argument has been added, it also writes
 * <baseName>.properties beside the jar using numbered keys that Launch.loadProperties reads back.
 * Callers set the called class directly or through addFile, add the extras, then call build.
 */
package ca.pelvirex.pkg.launch;

import ca.pelvirex.java.run.ProcessRunner;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.java.util.JavaCommand;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class LauncherBuilder {

	/**
	 * Pairs an OS, an architecture and a native library extension; lookups are under
	 * lib/java/<arch> relative to the current working directory.
	 */
	public static class OSArchSelector{

		final String os;
		final String arch;
		private final String ext;

		public OSArchSelector(String os, String arch, String ext) {
			this.os = os;
			this.arch = arch;
			this.ext = ext;
		}

		/**
		 * Collects files with this selector's extension; when there are none it returns an empty
		 * list, otherwise jars from the same directory follow them. For amd64, foo.so and bar.jar
		 * give [foo.so, bar.jar], while bar.jar alone gives [].
		 */
		public List<File> getNativeFiles(){
			List<File> results = new ArrayList<File>();
			File baseDir = new File("lib/java/"+this.arch);
			if(baseDir.exists()){

				// check for native libraries with this selector's extension
				for(File curr : baseDir.listFiles()){
					if(!curr.isDirectory()){
						String cn = curr.getName().toLowerCase();
						if(cn.endsWith(this.ext.toLowerCase())){
							results.add(curr);
						}
					}
				}

				// no native libraries found
				if(results.isEmpty()) return results;

				// check for .jar
				for(File curr : baseDir.listFiles()){
					if(!curr.isDirectory()){
						String cn = curr.getName().toLowerCase();
						if(cn.endsWith(".jar")){
							results.add(curr);
						}
					}
				}	
			}
			return results;
		}

	}

	/**
	 * Static list shared by every builder and filled once by the static block below.
	 */
	private static List<OSArchSelector> archSelectors = new ArrayList<OSArchSelector>();
	private final List<File> files = new ArrayList<File>();
	private final String baseName;
	private String splashLoc;
	private final List<String> extraClassPath = new ArrayList<String>();
	private final List<String> extraLibraryPath = new ArrayList<String>();
	private final List<String> extraVMArgs = new ArrayList<String>();
	private final List<String> extraArgs = new ArrayList<String>();
	private boolean isDefault;
	/**
	 * Written into the built jar; setManifest replaces it, including any Called-Class that is
	 * already set.
	 */
	private Manifest manifest = new Manifest();
	private boolean run=false;
	
	static {
		archSelectors.add(new OSArchSelector("linux", "amd64", ".so"));
		archSelectors.add(new OSArchSelector("linux", "i386", ".so"));
		archSelectors.add(new OSArchSelector("windows", "amd64", ".dll"));
		archSelectors.add(new OSArchSelector("windows", "i386", ".dll"));
	}
	
	public LauncherBuilder(String baseName){
		this.baseName = baseName;
	}

	/**
	 * Every file is recorded, but only the first jar whose manifest has Main-Class sets the called
	 * class, and only while none is set yet.
	 */
	public void addFile(File file) throws IOException {
		files.add(file);
		if(!this.hasCalledClass()){
			if(file.getName().toLowerCase().endsWith(".jar")){
				Manifest jarMf;
				try(JarFile jar = new JarFile(file)){
					jarMf = jar.getManifest();
				}
				String invokeClassName = jarMf == null ? null : jarMf.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
				if(invokeClassName != null){
					System.out.println("Determined main class: "+invokeClassName);
					this.setCalledClass(invokeClassName);
					return;
				}
			}
		}
	}

	public void setCalledClass(String invokeClassName) {
		this.manifest.getMainAttributes().putValue(Launch.MANIFEST_CALLED_CLASS, invokeClassName);
	}

	public boolean hasCalledClass() {
		return this.manifest.getMainAttributes().getValue(Launch.MANIFEST_CALLED_CLASS) != null;
	}

	public void setSplash(String splashLoc) {
		this.splashLoc = splashLoc;
	}
	
	/**
	 * The manifest is set before the classes are added because addBootClass reads Main-Class from
	 * it. beforeJar runs after all standard entries and before the jar is written, and the
	 * JarBuilder is closed even when building fails.
	 */
	public File build(File outDir) throws IOException {
		JarBuilder jar = new JarBuilder();
		try{
			jar.setManifest(this.manifest);

			jar.addClass(Launch.class);
			addBootClass(jar);
			jar.addClass(ProcessRunner.class);
			jar.addClass(JavaCommand.class);
			jar.addSplash(this.splashLoc);

			Attributes attrs = jar.getManifest().getMainAttributes();
			attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
	
			attrs.putValue("Base-Name", this.baseName);
			
			beforeJar(jar);
			
			File jarFile = new File(outDir, this.baseName+".jar");
			jar.build(jarFile);
	
			System.out.println("Created launcher: "+jarFile.getAbsolutePath());

			// With every list empty no properties file is written, so the launcher runs with only
			// its manifest settings.
			if(!extraArgs.isEmpty() || !extraClassPath.isEmpty() ||
					!this.extraLibraryPath.isEmpty() || !this.extraVMArgs.isEmpty()){
				Properties props = new Properties();
				addToProps("classpath", this.extraClassPath, props);
				addToProps("librarypath", this.extraLibraryPath, props);
				addToProps("vmargument", this.extraVMArgs, props);
				addToProps("argument", this.extraArgs, props);

				File propFile = new File(outDir, this.baseName+".properties");
				Writer out = new FileWriter(propFile);
				try{
					props.store(out, "Extra arguments when launching "+this.baseName+".jar");
					System.out.println("Created launcher.properties: "+propFile.getAbsolutePath());
				}finally{
					out.close();
				}
			}

			return jarFile;
		}finally{
			jar.close();
		}
	}

	/**
	 * Numbers keys from 1 with no gaps, matching Launch.loadProperties, which stops at the first
	 * missing number: ["a.jar","b.jar"] gives classpath1=a.jar and classpath2=b.jar.
	 */
	private void addToProps(String prefix, List<String> vals, Properties props) {
		for(int i=1; i<=vals.size(); i++){
			props.put(prefix+i, vals.get(i-1));
		}
	}

	/**
	 * A Main-Class already in the manifest must be Launch or a subclass, checked by walking its
	 * superclass chain; otherwise Launch is used and written as Main-Class. An unloadable class
	 * name becomes an IOException.
	 */
	private void addBootClass(JarBuilder jar) throws IOException {
		Attributes attrs = jar.getManifest().getMainAttributes();
		String bootClassName = attrs.getValue(Attributes.Name.MAIN_CLASS);
		Class<?> bootClass;
		if(bootClassName != null){
			try {
				bootClass = Class.forName(bootClassName);
				boolean valid=false;
				for(Class<?> curr=bootClass; curr != null; curr = curr.getSuperclass()){
					if(curr.equals(Launch.class)){
						valid = true;
						break;
					}
				}
				if(!valid){
					throw new IOException("Expected the launcher class: "+bootClass.getName()+" to be a descendent of "+Launch.class.getName());
				}
			} catch (ClassNotFoundException e) {
				throw new IOException("Could not access class: "+bootClassName+".  Check classpath.", e);
			}
		}else{
			bootClass = Launch.class;
			attrs.putValue(Attributes.Name.MAIN_CLASS.toString(), bootClass.getName());
		}
		jar.addClass(bootClass, true);
	}

	@SuppressWarnings("unused")
	protected void beforeJar(JarBuilder jar) {
	}

	public void addToClasspath(List<String> list) {
		this.extraClassPath.addAll(list);
	}

	public void addToLibraryPath(List<String> list) {
		this.extraLibraryPath.addAll(list);
	}

	public void addToVMArgs(List<String> list) {
		this.extraVMArgs.addAll(list);
	}

	public void addToArgs(List<String> list){
		this.extraArgs.addAll(list);
	}

	/**
	 * Stored and returned only; build does not read it.
	 */
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;		
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	public void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public boolean run() {
		return this.run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}
}
