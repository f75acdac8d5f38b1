package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.util.JarBuilder;

/** When a Packager creates a package, it invokes implementations of PackagerPlugin to collaborate in collecting
 * required resources and attaching those resources with the package.<br>
 * <br>
 * When a package is restored, all registered PackagerPlugin implementations are instantiated and invoked.<br>
 * <br>
 * Implementations annotated with {@link ca.pelvirex.java.annotations.Required} are always used when building.
 */
@Register
public interface PackagerPlugin {
	
	/** Builds a package using the passed Packager information.
	 * @param buildingTo The jar file being built
	 * @param packager The packager used to build
	 * @throws Exception if there is an error
	 */
	void onBuildPackage( JarBuilder buildingTo, Packager packager ) throws Exception;
	
	/** Called when the package is restored.
	 * @throws Throwable if there is an error
	 */
	void onRestorePackage() throws Throwable;
}
