package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.JarBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** Builds packages which bundle an application along with its resources.  <br>
 * <br>
 * During the build, every registered {@link PackagerPlugin} marked with the {@link Required} annotation is instantiated,
 * and plugins added via {@link #addPlugin(PackagerPlugin)} replace required plugins of the same class or are appended. <br>
 * <br>
 * After all plugins have been collected, each plugin is allowed to participate in generating the package.<br>
 */
public class Packager {

	/** The logger. */
	private final static Logger log = LogManager.declareLogger();
	
	/** The added plugins. */
	private final List<PackagerPlugin> addedPlugins = new ArrayList<>();
	
	/** The build dir. */
	private File buildDir;
	
	/** Adds the specified plugin to the application build. 
	 * @param pbp the plugin to add */
	public void addPlugin( final PackagerPlugin pbp ) {
		// Order is kept. At build time a later plugin of the same class replaces an earlier one.
		addedPlugins.add( pbp );
	}
	
	/** Sets the directory to build in.  If not set, the default directory of the {@link JarBuilder} is used.
	 * @param outDir the output directory
	 */
	public void setBuildDirectory( final File outDir ) {
		buildDir = outDir;
	}
	
	/** Builds the package to the specified file.
	 * @param toJarFile the file to package to
	 * @throws Exception if there is an error building
	 */
	public void build( final File toJarFile ) throws Exception {
		final JarBuilder jar = getJarBuilder();
		build( jar );
		jar.build( toJarFile );
	}

	/** Runs all plugins against the given jar builder and adds the resource list.
	 * @param jar the jar builder
	 * @throws Exception if there is an error
	 */
	private void build( final JarBuilder jar ) throws Exception {
		// Run order is required plugins in registry order, then added plugins that replace none,
		// in the order they were added. newInstance needs an accessible no-arg constructor, and a
		// failure aborts the build.
		final List<PackagerPlugin> runPlugins = new ArrayList<>();
		final List<Class<PackagerPlugin>> allKnownPlugins = ResourceValue.loadRegisteredClasses( PackagerPlugin.class );
		for( final Class<PackagerPlugin> curr : allKnownPlugins ) {
			if ( curr.isAnnotationPresent( Required.class ) ) {
				runPlugins.add( curr.newInstance() );
			}
		}
		// Replacement matches the exact class, so a subclass is appended rather than replacing its
		// parent. Each added plugin replaces any earlier instance of its class, so the list holds
		// at most one per class and the last added wins. For example, adding A1 then A2 of class A
		// leaves only A2, in A1's slot.
		for( final PackagerPlugin plug : addedPlugins ) {
			boolean replaced = false;
			for( int i = 0; i < runPlugins.size(); i++ ) {
				if ( runPlugins.get( i ).getClass().equals( plug.getClass() ) ) {
					// Insert then remove keeps the replaced plugin's position.
					runPlugins.add( i, plug );
					runPlugins.remove( i + 1 );
					replaced = true;
					break;
				}
			}
			if ( !replaced ) {
				runPlugins.add( plug );
			}
		}
		String plugStr = "Packaging with the following plugins:";
		for( final PackagerPlugin plugin : runPlugins ) {
			plugStr += "\n\t" + plugin.getClass().getSimpleName();
		}
		System.out.println( plugStr );
		for( final PackagerPlugin plugin : runPlugins ) {
			plugin.onBuildPackage( jar, this );
		}
		
		// This is added after all plugins have run, so a list written during onBuildPackage is
		// included. The path is relative to the working directory.
		final File discoveredResourceFile = new File( "etc/resources.list" );
		if ( discoveredResourceFile != null ) {
			jar.addFile( discoveredResourceFile, "META-INF/etc/resources.list" );
		}
	}
	
	private JarBuilder getJarBuilder() throws IOException {
		final JarBuilder jar;
		if ( buildDir == null ) {
			jar = new JarBuilder();
		} else {
			jar = new JarBuilder( buildDir );
		}
		return jar;
	}
	
	/** Returns the plugins added to this packager. 
	 * @return the added plugins
	 */
	public List<PackagerPlugin> getPlugins() {
		// Returns the live list, so changes to it affect later builds.
		return addedPlugins;
	}
	
	/** Gets the plugin instance of the specified class, or null if not found.  If many instances of a plugin exist, only
	 * the first instance found is returned. 
	 * @param <E> Plugin class type
	 * @param pluginClass The plugin class to locate
	 * @return The plugin instance, or null if it has not been added
	 */
	public <E> E getPlugin( final Class<E> pluginClass ) {
		// Only added plugins are searched. Required plugins created during build are not found
		// here.
		for( final PackagerPlugin plug : addedPlugins ) {
			if ( plug.getClass().equals( pluginClass ) ) {
				return (E)plug;
			}
		}
		return null;
	}

	/** Performs an unparameterized package restore, which instantiates all {@link PackagerPlugin} values using {@link ResourceValue}
	 * and calls {@link PackagerPlugin#onRestorePackage()} for each plugin instance.  Errors are logged and do not stop the restore.
	 */
	public static void unpackage() {
		final List<PackagerPlugin> plugs = ResourceValue.instantiateValues( PackagerPlugin.class );
		for( final PackagerPlugin plug : plugs ) {
			try {
				plug.onRestorePackage();
			} catch( final Throwable e ) {
				log.warn( "Error unpackaging with: " + plug.getClass().getName(), e );
			}
		}
	}

	/** Adds the specified  plugins to this packager.
	 * @param toAdd the plugins to add
	 */
	public void addPlugins( final List<PackagerPlugin> toAdd ) {
		for( final PackagerPlugin curr : toAdd ) {
			this.addPlugin( curr );
		}
	}

	/** Builds the package contents and returns the assembly directory.
	 * @return The build directory
	 * @throws Exception if there is an error building
	 */
	public File build() throws Exception {
		// The jar is not written here. The caller owns the assembly directory and its cleanup.
		final JarBuilder jar = getJarBuilder();
		build( jar );
		return jar.getAssemblyDir();
	}
}
