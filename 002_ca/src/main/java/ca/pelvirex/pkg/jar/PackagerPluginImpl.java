package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.util.JarBuilder;

/** Default implementation of PackagerPlugin which simply ignores all invocations.
 */
public abstract class PackagerPluginImpl implements PackagerPlugin {

	/**
	 * These are no-ops, so subclasses override only the phase they need.
	 */
	@Override
	public void onBuildPackage( final JarBuilder buildingTo, final Packager packager ) throws Exception {}
	@Override
	public void onRestorePackage() throws Throwable {}
}
