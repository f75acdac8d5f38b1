package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.scanner.ClassScanner;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/** Ant task for packaging applications.<br>
 * <br>
 * PackagerTask extends Ant's jar task to allow for the definition of {@link PackagerTaskPlugin}
 * instances as sub-elements.  Registered task plugins are defined as tasks by their XML node name.<br>
 * <br>
 * On execution, a {@link Packager} is created, the plugins created by the task plugins are added to it,
 * and the assembled build directory is then jarred.
 */
public class PackagerTask extends Jar implements TaskContainer {
	
	/**
	 * This map is static, so plugin discovery is shared by every PackagerTask in the class loader
	 * and runs only once.
	 */
	private static Map<String,Class<PackagerTaskPlugin>> pluginByName = new HashMap<String, Class<PackagerTaskPlugin>>();
	
	/** The java command line holding the classpath. */
	private final CommandlineJava cmdl = new CommandlineJava();
	
	/** The instantiated task plugins. */
	private final List<PackagerTaskPlugin> pluginTasks = new ArrayList<PackagerTaskPlugin>();

	/** The build directory plugins can operate on, or null to use the default. */
	private File baseDir;

	/** Flag indicating if filesets have been defined in the parent Jar class, or 
	 * that we need to add defaults. */
	private boolean hasFilesets;

	/**
	 * Plugins are discovered only while the map is empty, that is, in the first init in this
	 * class loader. Every instance gets the task definitions and its own required plugins.
	 */
	public void init() throws BuildException {
		//discover the plugins only once
		if ( pluginByName.isEmpty() ) {
			//prime the scanner, so any mapping dependencies are done
			final ClassScanner scanner = new ClassScanner();
			// Priming comes before the registry lookups so mapping dependencies are in place.
			scanner.prime();
			
			//trigger load of mapped classes
			ResourceValue.loadRegisteredClasses( PackagerTaskStartup.class );
			
			//find plugins supported
			final List<Class<PackagerTaskPlugin>> pluginClasses = ResourceValue.loadRegisteredClasses( PackagerTaskPlugin.class );
			for( final Class<PackagerTaskPlugin> curr : pluginClasses ) {
				String nn;
				if ( curr.isAnnotationPresent( XMLNodeName.class ) ) {
					nn = curr.getAnnotation( XMLNodeName.class ).value();
				} else {
					//derive the node name from the simple class name
					String n = curr.getSimpleName();
					// The longer suffix is checked first. For example, JarTaskPlugin drops 10
					// characters to become Jar, while JarPlugin drops 6. A name ending in
					// PluginTask does not end in Plugin, so it reaches the third branch.
					if ( n.endsWith( "TaskPlugin" ) ) {
						n = n.substring( 0, n.length() - 10 );
					} else if ( n.endsWith( "Plugin" ) ) {
						n = n.substring( 0, n.length() - 6 );
					} else if ( n.endsWith( "PluginTask" ) ) {
						n = n.substring( 0, n.length() - 10 );
					}
					nn = TextUtil.makeXMLName( n );
				}
				System.out.println( "Discovered task plugin: " + nn + " ("+curr.getName()+")" );
				pluginByName.put( nn, curr );
			}
		}	
		
		//add the definitions ---------------------------------------------------------------------------------------------------------------------------------------
		for( final String name : pluginByName.keySet() ) {
			// Definitions are added on every init, since each task instance has its own project.
			final Class<PackagerTaskPlugin> plugClass = pluginByName.get( name );
			getProject().checkTaskClass( plugClass );
			getProject().addTaskDefinition( name, plugClass );
			
			//create required plugin tasks if set to required -----------------------------------------------------------------------------------------------
			if ( plugClass.isAnnotationPresent( Required.class ) ) {
				try {
					final PackagerTaskPlugin task = plugClass.newInstance();
					task.setProject( getProject() );
					pluginTasks.add( task );
				} catch( final Exception e ) {
					log( "Error creating required task plugin: " + plugClass.getName(), e, Project.MSG_ERR );
				}
			}
		}
	}
	
	@Override
	public void execute() throws BuildException {
		doExecute();
	}
	
	/** Performs the task execution.  
	 * @throws BuildException if there is an error performing task
	 */
	public void doExecute() throws BuildException {
		//Build up the plugins----------------------------------------------------------------------------------------------------------------------------
		try {			
			final Packager pkgr = new Packager();
			// Only an explicit basedir is passed on. Otherwise the JarBuilder default is used.
			if ( baseDir != null ) {
				pkgr.setBuildDirectory( baseDir );
			}

			for( final PackagerTaskPlugin customP : pluginTasks ) {
				final PackagerPlugin plug = customP.createPlugin();
				pkgr.addPlugin( plug );
			}
			
			// Plugins run here and fill a fresh assembly directory, which the jar step below
			// archives.
			final File buildDir = pkgr.build();
			
			// The assembly directory is deleted afterwards even when jarring fails.
			try {
				// Defaults apply only when no nested fileset was given.
				if ( !hasFilesets ) {
					// fall back to the build and src directories
					addDefaultFilesets();
				}
				
				// jar the assembled build directory
				super.setBasedir( buildDir );
				
				// The parent jar task archives buildDir. It was set through super so the baseDir
				// field keeps only the user's setting and a later run does not build into the
				// deleted directory.
				super.execute();
				
			} finally {
				// Nuke the old build dir
				IOUtil.deleteDir( buildDir );
			}

		} catch( final Exception e ) {
			throw new BuildException( e.getMessage(), e );
		}
	}
	
	/** Adds a default file set 
	 */
	protected void addDefaultFilesets() {
		// include build/* tree in
		FileSet fs = new FileSet();
		// This falls back to build when build/java is absent. The same rule applies to src/java
		// below.
		File codeDir = new File( "build/java" );
		if ( !codeDir.exists() ) {
			codeDir = new File( "build" );
		}
		fs.setDir( codeDir );
		fs.setIncludes( "*/**" );
		super.addFileset( fs );
		
		fs = new FileSet();
		File srcDir = new File( "src/java" );
		if ( !srcDir.exists() ) {
			srcDir = new File( "src" );
		}
		fs.setDir( srcDir );
		// Only non-source resources from the source tree are jarred.
		fs.setExcludes( "**/*.java,**/CVS" );
		super.addFileset( fs );
	}

	/** Sets up a file set, off of which files get added 
	 * @param set file set to add
	 */
	@Override
	public void addFileset( final FileSet set ) {
		// Any user fileset disables the defaults.
		hasFilesets = true;
		super.addFileset( set );
	}
	
	/** Sets the classpath attribute 
	 * @param s path
	 */
	public void setClasspath( final Path s ) {
		createClasspath().append( s );
	}

	/** Sets the base directory (where this is built)
	 * @param baseDir build directory
	 */
	@Override
	public void setBasedir( final File baseDir ) {
		// The value is kept here for the packager's build directory and also passed to the parent
		// jar task.
		this.baseDir = baseDir;
		super.setBasedir( baseDir );
	}

	/** Creates and configures a Path element.
	 * @return created element
	 */
	public Path createClasspath() {
		return getCommandLine().createClasspath( getProject() ).createPath();
	}

	/** Sets the classpath from a classpath reference
	 * @param r reference to classpath
	 */
	public void setClasspathRef( final Reference r ) {
		createClasspath().setRefid( r );
	}
	
	/** Command line wrapper.
	 * @return command line enclosed
	 */
	public CommandlineJava getCommandLine() {
		return cmdl;
	}
	
	/** Adds PackagerTaskPlugin instances to the currently prepared task.
	 * @param task task to add
	 */
	@Override
	public void addTask( Task task ) {
		// Nested elements arrive as UnknownElement. Configuring one yields the real task, or null
		// if it cannot be created.
		if ( task instanceof UnknownElement ) {
			final UnknownElement ue = (UnknownElement)task;
			ue.maybeConfigure();
			task = ue.getTask();
			if (task == null) {
				throw new BuildException( "Could not create task from: "
						+ ue.getTaskName() );
			}
		}
		// Any other kind of child task is rejected.
		if ( !( task instanceof PackagerTaskPlugin ) ) {
			throw new BuildException(
					"Expected child tasks to only be PackagerTaskPlugin.  "
							+ task.getTaskName() + " is: "
							+ task.getClass().getName() );
		} else {
			pluginTasks.add( (PackagerTaskPlugin)task );
		}
	}


}
