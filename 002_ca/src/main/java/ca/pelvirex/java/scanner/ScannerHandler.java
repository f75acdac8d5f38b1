/*
 * Callbacks a scan drives: start, then canHandle and handle for each class, then end.
 */
package ca.pelvirex.java.scanner;

public interface ScannerHandler	{

	void onScanStart() throws Exception;
	void onScanEnd() throws Exception;

	boolean canHandle(Class<?> found);
	void handle(Class<?> found) throws Exception;

}
