package ca.pelvirex.java.run;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.SpecificationError;
import ca.pelvirex.java.spec.argument.StringArrayParser;
import ca.pelvirex.java.startup.StartUpManager;

import org.apache.log4j.Logger;

/**
 * Convenience class for building an Application.
 *
 * Call run(String... args) to run the application.
 * Implement run(...) to define application code
 */
public abstract class Application implements Runnable {

	static{
		LogManager.loadLogging();
	}
	protected final static Logger log = LogManager.declareLogger();
	protected ArgumentSpecification spec;
	protected ArgumentContext ctx;
	private final String desc;
	protected String[] args = new String[0];
	protected int exit = 0;
	
	public Application(String description){
		this.desc = description;
	}

	/**
	 * Implement this to specify application arguments.
	 */
	protected void specifyArguments( ArgumentSpecification spec){
		System.err.println("Implement\n\t"+
				this.getClass().getName()+".specifyArguments()\n" +
						"to specify application arguments or supress this message");
	}

	protected ArgumentSpecification createSpecification(String description){
		return new ArgumentSpecification(getClass().getName(), description);
	}

	/**
	 * spec is null until run(String...), run() or setSpecification has been called.
	 */
	public String getBriefDescription(){
		return spec.getDescription();
	}

	protected void setSpecification(ArgumentSpecification spec){
		this.spec = spec;
	}

	public String getUsage(){
		return spec.toString();
	}

	/**
	 * Runs the application with args.
	 */
	public final void run( String...args){
		StartUpManager.notifyStartup();
		this.args = args;
		spec = createSpecification(desc);
		specifyArguments( spec);  
		// Added after specifyArguments so the help argument is always present, whatever the
		// subclass declared.
		spec.addHelpArg();
		try {
			ctx = spec.createArgumentContext(args);
			run(ctx);
		}catch( SpecificationError e ){
			System.err.println(e.getMessage());
			System.exit(-1);
		}catch( Throwable e){
			e.printStackTrace();
			// A nonzero exit code set by run(ctx) is kept; -1 is used only if it was still 0.
			if (exit == 0){
				exit = -1;
			}
		}
		// Always ends the JVM, even on success, so code after run(String...) never executes.
		System.exit(exit);
	}
	
	protected void showHelp(){
		System.out.println(spec);
	}

	protected abstract void run( ArgumentContext ctx ) throws Throwable;

	@Override
	public void run(){
		try{
			// Uses the spec field, built here as run(String...) builds it unless setSpecification or
			// run(String...) set it first.
			if (spec == null){
				spec = createSpecification(desc);
				specifyArguments(spec);
				spec.addHelpArg();
			}
			run(new StringArrayParser().parse(spec, args));
		}catch( Throwable e){
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public Thread start(){
		Thread t = new Thread(this, desc);
		t.start();
		return t;
	}

	public Thread start( String args[]){
		this.args = args;
		return start();
	}

}
