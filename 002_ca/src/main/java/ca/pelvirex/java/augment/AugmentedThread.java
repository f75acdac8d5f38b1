package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A thread that can have named augements attached to it, for example a transaction
 * context, without having to pass it around everywhere:
 * 
 *   AugmentedThread.hasAugment("transaction")
 * or
 *   ((Transaction)AugmentedThread.getAugment("transaction")).commit();
 * 
 * Information about a user session can be kept the same way throughout deeply nested calls 
 * in a given thread handling a user request, e.g.:
 * 
 *   AugmentedThread.getAugment("session.loggedIn",this);
 * which would search for the "session.loggedIn" augment and return "this" if the augment is not initialized.  
 * 
 */
public class AugmentedThread extends Thread {

	private static final Logger log = Logger.getLogger(AugmentedThread.class);
	/**
	 * Gives default names Augmented-0, Augmented-1, and so on.
	 */
	private static final AtomicInteger count = new AtomicInteger();
	private final Map<String, Object> augments = new HashMap<String, Object>();
	private Runnable runnable;
	protected Throwable error;
	private final List<Runnable> finishers = new ArrayList<Runnable>();

	public AugmentedThread(Runnable runnable){
		super("Augmented-" + count.getAndIncrement());
		this.runnable = runnable;
	}

	public AugmentedThread(Runnable runnable, String name){
		super(name);
		this.runnable = runnable;
	}

	/**
	 * With no runnable, subclasses must override run; otherwise run records a NullPointerException
	 * as the error.
	 */
	public AugmentedThread(){

	}

	private Map<String,Object> _getAugments(){
		return this.augments;
	}
	public static Map<String, Object> getAugments() {
		return currentThread()._getAugments();
	}

	protected Object _getAugment(String name){
		if(name == null){
			return null;
		}
		return this.augments.get(name);
	}

	/**
	 * Gets the named augment.  If the named augment is not found/registred, this method throws an 
	 * illegal state  exception
	 * 
	 * @param name
	 * @return
	 */
	public static Object getAugment(String name) {
		Object obj = currentThread()._getAugment(name);
		// A key stored with a null value is treated as missing here, although hasAugment reports
		// it as present.
		if(obj == null){
			throw new IllegalThreadStateException("No augment named: " 
					+ name + ".  Validate the name or add it before call");
		}
		return obj;
	}

	/**
	 * Test if the given augment exists.
	 * 
	 * @param augmentName
	 * @return
	 */
	public static boolean hasAugment(String augmentName) {
		return getAugments().containsKey(augmentName);
	}

	/**
	 * All static accessors go through this, so they throw outside an AugmentedThread. Call
	 * isAugmentedThread to test first.
	 */
	public static AugmentedThread currentThread() throws IllegalThreadStateException{
		Thread curr = Thread.currentThread();
		if(! (curr instanceof AugmentedThread)){
			throw new IllegalThreadStateException("Current thread is not an AugmentedThread.  is:" + curr.getClass().getName());
		}
		return (AugmentedThread) curr;
	}

	public static void augment(String name, Object obj) {
		currentThread().addAugment(name, obj,null);

	}

	/**
	 * Registers the object under "name"
	 * @param name
	 * @param obj
	 * @param finisher
	 */
	public static void augment(String name, Object obj, Runnable finisher){
		currentThread().addAugment(name, obj,finisher);
	}

	/**
	 * Add an augment to this thread
	 * @param name
	 * @param obj
	 */
	public void addAugment(String name, Object obj){
		addAugment(name,obj,null);
	}

	/**
	 * Add an augment and run the given finisher runnable at the end of the thread</p>
	 * 
	 * This is helpful for things like transactions that might be opened in the thread. 
	 * A finisher will run regardless of success or failure of the handling thread
	 * @param name
	 * @param obj
	 * @param finisher
	 */
	public void addAugment(String name, Object obj, Runnable finisher){
		// Reusing a name replaces the value, but every non-null finisher is kept, so finishers
		// accumulate.
		this.augments.put(name,obj);
		if(finisher != null){
			this.finishers.add(finisher);
		}
	}

	/**
	 * Run this augmented thread.  This execute the runnable and error handles/calls finishers
	 */
	public void run() {
		try{
			this.runnable.run();
		}catch(Throwable t){
			log.warn("Error during run",t);
			this.error = t;
		}finally{
			// Finishers run in the order they were added, after the runnable, whether or not it
			// or another finisher failed. The first failure is stored, not rethrown.
			for(Runnable finisher : this.finishers){
				try{
					finisher.run();
				}catch(Throwable t){
					log.warn("Error during finisher",t);
					if(this.error == null){
						this.error = t;
					}
				}
			}
		}

		log.debug("/run()");
	}

	public boolean hadError(){
		return this.error != null;
	}

	public Throwable getError(){
		return this.error;
	}

	/**
	 * Forget the given keys.  This removes values from the augments map
	 * @param keys
	 */
	public static void forget(String... keys){
		currentThread()._forget(keys);
	}

	protected void _forget(String... keys){
		for(String key : keys){
			// Finishers added with these keys stay registered and still run.
			this.augments.remove(key);
		}
	}

	/**
	 * Returns the augment or the given default value
	 * @param name
	 * @param defaultVal
	 * @return
	 */
	public static Object getAugment(String name, Object defaultVal) {
		return currentThread()._getAugment(name,defaultVal);
	}

	private Object _getAugment(String name, Object defaultVal) {
		// Missing or null-valued keys give defaultVal. The caller has already checked the thread
		// type.
		try{
			return getAugment(name);
		}catch(IllegalThreadStateException e){
			return defaultVal;
		}
	}

	// Static utility functions

	public static boolean isAugmentedThread() {
		Thread curr = Thread.currentThread();
		if(! (curr instanceof AugmentedThread)){
			return false;
		}
		return true;
	}

}
