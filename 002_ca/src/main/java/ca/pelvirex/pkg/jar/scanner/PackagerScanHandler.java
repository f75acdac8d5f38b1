/*
 * Callback contract for scan handlers that write into the package jar being built: a start hook, a
 * per-class hook and an end hook, each given the output jar.
 */
package ca.pelvirex.pkg.jar.scanner;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.scanner.ScannerHandler;
import ca.pelvirex.java.util.JarBuilder;

@Register
public interface PackagerScanHandler extends ScannerHandler {

	public void setOutputJar(JarBuilder outputJar);

	public void onScanStart(JarBuilder outputJar) throws Exception;

	public void handle(Class<?> found, JarBuilder outputJar);

	public void onScanEnd(JarBuilder outputJar) throws Exception;

}
