/*
 * Adapts the plain scanner callbacks to the jar-aware ones. The no-argument start, handle and end
 * methods are final and pass the jar stored by setOutputJar to their overloads, so subclasses
 * implement only handle and may override the start and end hooks.
 */
package ca.pelvirex.pkg.jar.scanner;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.scanner.ScannerHandlerImpl;
import ca.pelvirex.java.util.JarBuilder;

@Register
public abstract class PackagerScanHandlerImpl extends ScannerHandlerImpl implements PackagerScanHandler {
	private JarBuilder outputJar;

	@Override
	public void setOutputJar(JarBuilder outputJar) {
		this.outputJar = outputJar;
	}

	@Override
	public final void onScanStart() {
		this.onScanStart(outputJar);
	}

	@Override
	public void onScanStart(JarBuilder outputJar) {}

	@Override
	public final void handle(Class<?> found) throws Exception {
		handle(found, outputJar);
	}

	@Override
	public abstract void handle(Class<?> found, JarBuilder outputJar);

	@Override
	public final void onScanEnd() throws Exception {
		onScanEnd(outputJar);
	}

	@Override
	public void onScanEnd(JarBuilder outputJar) throws Exception {}
}
