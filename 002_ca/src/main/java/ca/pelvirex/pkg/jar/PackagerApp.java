package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.scanner.ClassScanner;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** Command line application for running packaging.  <br>
 * <br>
 * PackagerApp loads {@link PackagerAppPlugin} instances, which build {@link PackagerPlugin} instances from the
 * command line arguments.  They in turn are passed to {@link Packager}, and written out to the package.<br>
 * <br>
 * The following arguments are supported:<code>
 * <br>
 * --output, -o &lt;file&gt; Specifies the jar file to create<br>
 * --build Build package handlers (the default)<br>
 * --list List known packager handlers<br>
 * </code>
 */
public class PackagerApp extends Application {

	/** Instantiates and runs the packager with the specified arguments.
	 * @param args the command line application arguments, as defined in class documentation
	 */
	public static void main( final String[] args ) {
		new PackagerApp().run( args );
	}
	
	/** The logger. */
	private final static Logger log = LogManager.declareLogger();
	
	/** The handlers. */
	private final List<PackagerAppPlugin> handlers = new ArrayList<PackagerAppPlugin>();
	
	/** argument for listing the current handlers. */
	private Argument listArg;
	
	/** The output jar file. */
	private FileArgument jarFileArg;
	
	/** Argument indicating that a build should occur. */
	private Argument buildArg;

	/** Instantiates a new package application. */
	public PackagerApp() {
		super( "Runs packaging for an application" );
	}
	
	/** {@inheritDoc}
	 */
	@Override
	protected void specifyArguments( final ArgumentSpecification spec ) {
		// Both flags are optional singletons. When neither is given, run builds.
		buildArg = spec.specArg( "--build", "Build package handlers (the default)" );
		buildArg.setIsSingleton();
		buildArg.setIsOptional();
		
		listArg = spec.specArg( "--list", "List known packager handlers" );
		listArg.setIsSingleton();
		listArg.setIsOptional();
		
		jarFileArg = (FileArgument)spec.specArg( new String[]{"--output", "-o"}, "Jar file to create", File.class );
		
		// The class scan runs before the registry lookup below. If it fails, the process exits
		// with status -1 and no handlers are loaded.
		final ClassScanner scanner = new ClassScanner();
		try {
			scanner.scan();
		} catch( final Exception e1 ) {
			e1.printStackTrace();
			System.exit( -1 );
		}
		
		// A handler is kept even without a Description, since the annotation only feeds the log
		// line.
		final List<PackagerAppPlugin> paps = ResourceValue.loadRegisteredInstances( PackagerAppPlugin.class );
		for( final PackagerAppPlugin curr : paps ) {
			String pkgrClassDesc = null;
			if ( curr.getClass().isAnnotationPresent( Description.class ) ) {
				pkgrClassDesc = curr.getClass().getAnnotation( Description.class ).value();
			}
			handlers.add( curr );
			
			log.debug( "Added packaging handler: " + curr.getClass().getName() + ( pkgrClassDesc == null ? "" : ": " + pkgrClassDesc ) );
		}
		String msg = "";
		for( final PackagerAppPlugin h : handlers ) {
			msg += "\n\t" + h.getClass().getName() + (h.getClass().isAnnotationPresent( Description.class ) ? ": " + h.getClass().getAnnotation( Description.class ).value() : "" );
		}
		log.info( "Packaging using handlers: " + msg );
		
		// Handler arguments are added to the same spec after the core ones.
		for( final PackagerAppPlugin h : handlers ) {
			h.specifyArguments( spec );
		}
	}

	/** {@inheritDoc}
	 */
	@Override
	protected void run( final ArgumentContext ctx ) throws Throwable {		
		final Packager pkgr = new Packager();
		// With no handlers or with --list, no handler builds, but the package is still built below
		// with required plugins only.
		if ( handlers.isEmpty() ) {
			System.err.println( "No handlers registered!  Ensure jars containing handlers are on classpath." );
			
		} else if ( !listArg.isProvided( ctx ) ) {
			// A handler that throws is logged and skipped, so the others still contribute. A null
			// result adds nothing.
			for( final PackagerAppPlugin h : handlers ) {
				try {
					log.info( "Building with package handler: " + h.getClass().getName() );
					final PackagerPlugin plug = h.build( ctx );
					if ( plug != null ) {
						pkgr.addPlugin( plug );
					}
				} catch( final Throwable e ) {
					log.warn( "Error while building package by: " + h.getClass().getName(), e );
				}
			}
		}
		
		final File jarFile = jarFileArg.getFileValue( ctx );
		pkgr.build( jarFile );
	}

	/** Performs an unparameterized package restore, which locates all {@link PackagerPlugin} classes using {@link ResourceValue},
	 * instantiates each one and calls {@link PackagerPlugin#onRestorePackage()} on it.  Errors are logged and do not stop the restore.
	 */
	public static void unpackage() {
		final List<Class<PackagerPlugin>> phcs = ResourceValue.loadRegisteredClasses( PackagerPlugin.class );
		new PackagerApp();
		for( final Class<PackagerPlugin> curr : phcs ) {
			try {
				// Classes are instantiated one by one, so a class that cannot be created is logged
				// and the rest still restore. Other creation failures, such as access errors, fall
				// to the Throwable branch.
				final PackagerPlugin ph = curr.newInstance();
				ph.onRestorePackage();
			} catch( final InstantiationException e ) {
				log.warn( "Error while instantiating package handler: " + curr.getName(), e );
			} catch( final Throwable e ) {
				log.warn( "Error while restoring package by: " + curr.getName(), e );
			}
		}
	}
}
