/*
 * Ant nested element that describes one launcher: it gathers class path, library path, VM and
 * application argument elements, a splash, a main class and an optional nested manifest, and
 * getBuilder turns them into a LauncherBuilder. A template id makes getBuilder first merge in
 * another LauncherElement registered in the project under that id. The called class comes from the
 * main attribute or from the nested manifest's Main-Class, which is then removed.
 */
package ca.pelvirex.pkg.launch;

import ca.pelvirex.java.util.JavaCommand;
import ca.pelvirex.pkg.dist.Argument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.taskdefs.ManifestTask;

public class LauncherElement implements TaskContainer {

	protected final List<Argument> classPathArgs = new ArrayList<Argument>();
	protected final List<Argument> libraryPathArgs = new ArrayList<Argument>();
	protected final List<Argument> vmArgs = new ArrayList<Argument>();
	protected final List<Argument> args = new ArrayList<Argument>();
	protected Argument splash;
	protected JavaCommand cmd = new JavaCommand();
	protected String calledClassName;
	protected boolean includeDefault = true;
	private String name;
	private final boolean isDefault=false;
	private String id;
	private String template;
	private ManifestTask manifestTask;
	private boolean run;

	/**
	 * The referenced element's entries are appended after this element's own, so its own values
	 * come first; splash and includeDefault are overwritten with the template's values.
	 */
	protected void absorb(LauncherElement ref) {
		this.splash = ref.splash;
		classPathArgs.addAll(ref.classPathArgs);
		libraryPathArgs.addAll(ref.libraryPathArgs);
		vmArgs.addAll(ref.vmArgs);
		args.addAll(ref.args);
		this.includeDefault = ref.includeDefault;
	}

	public void setRun(boolean run) {
		this.run = run;
	}
	
	public boolean run(){
		return run;
	}
	
	public void setDefault(boolean includeDefault) {
		this.includeDefault = includeDefault;
	}

	protected LauncherBuilder createBuilder(String name) {
		return new LauncherBuilder(name);
	}

	/**
	 * With no name set, the last part of the called class names the launcher, e.g. "a.b.Tool"
	 * gives Tool, so the jar is Tool.jar.
	 */
	public LauncherBuilder getBuilder(Project project) {
		if(template != null){
			Object ref = project.getReference(template);
			if(ref == null){
				throw new BuildException("Could not find launch-template with id: "+template);
			}
			absorb((LauncherElement)ref);
		}
		
		Manifest m = this.loadManifest();

		// An explicit main attribute wins, and Main-Class then stays in the manifest, where
		// LauncherBuilder.addBootClass treats it as the boot class that must extend Launch.
		String ccn = calledClassName;
		if(ccn == null){
			ccn = m.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS.toString());
			m.getMainAttributes().remove(Attributes.Name.MAIN_CLASS); // the called class, not the launcher
		}
		if(ccn == null){
			throw new BuildException("Expected main attribute");
		}

		if(name == null){
			int pos = ccn.lastIndexOf(".");
			if(pos < 0){
				name = ccn;
			}else{
				name = ccn.substring(pos+1);
			}
		}

		LauncherBuilder builder = createBuilder(name);

		if(m != null){
			builder.setManifest(m);
		}

		builder.setCalledClass(ccn);

		builder.setRun(this.run);
		
		if(splash != null){
			builder.setSplash(splash.getValue());
		}
		builder.setIsDefault(false);

		// One list is reused for all four groups; clearing it after each call is harmless because
		// the builder copies the entries with addAll.
		List<String> targs = new ArrayList<String>();
		for(Argument curr : classPathArgs){
			targs.add(curr.getValue());
		}
		builder.addToClasspath(targs);
		targs.clear();

		for(Argument curr : libraryPathArgs){
			targs.add(curr.getValue());
		}
		builder.addToLibraryPath(targs);
		targs.clear();

		for(Argument curr : vmArgs){
			targs.add(curr.getValue());
		}
		builder.addToVMArgs(targs);
		targs.clear();

		for(Argument curr : args){
			targs.add(curr.getValue());
		}
		builder.addToArgs(targs);

		return builder;
	}

	/**
	 * Without a nested manifest element an empty manifest is returned.
	 */
	private Manifest loadManifest() {
		if(this.manifestTask == null){
			return new Manifest();
		}else{
			return loadManifestTask(this.manifestTask);
		}
	}

	/**
	 * Runs the manifest task into a temporary file and parses it back; the file is deleted whether
	 * the task fails or the read succeeds, and an IOException becomes a BuildException.
	 */
	private Manifest loadManifestTask(ManifestTask mft) {
		try {
			File tempMF = File.createTempFile("manifest", ".mf");
			this.manifestTask.setFile(tempMF);
			try{
				this.manifestTask.execute();
			}catch(BuildException e){
				tempMF.delete();
				throw e;
			}
			InputStream in = new FileInputStream(tempMF);
			try{
				return new Manifest(in);
			}finally{
				in.close();
				tempMF.delete();
			}
		} catch (IOException e) {
			throw new BuildException(e.getMessage(), e);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void addClasspatharg(Argument arg) {
		classPathArgs.add(arg);
	}

	public void addLibrarypatharg(Argument arg) {
		libraryPathArgs.add(arg);
	}

	public void addVmarg(Argument arg) {
		vmArgs.add(arg);
	}

	public void addArg(Argument arg){
		args.add(arg);
	}

	/**
	 * A second splash element fails the build.
	 */
	public Argument createSplash() {
		if(splash != null){
			throw new BuildException("Only one splash element may be specified.");
		}
		splash = new Argument();
		return splash;
	}

	public void setMain(String mainClassName) {
		this.calledClassName = mainClassName;
	}

	public void addManifest(ManifestTask mft) throws IOException {
		this.manifestTask = mft;
	}

	/**
	 * Runs each nested task as soon as it is added and prints its types; nothing is stored on this
	 * element.
	 */
	public void addTask(Task task) {
		task.execute();
		UnknownElement ue = (UnknownElement)task;
		Object rt = ue.getRealThing();
		System.out.println(rt.getClass().getName());
		if(task.getTaskName().equals("classpatharg")){
		}
		System.out.println("Add task: "+task.getTaskName()+" "+task.getTaskType()+" "+task.getClass().getName());
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
}
