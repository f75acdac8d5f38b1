package ca.pelvirex.pkg.jar;

import ca.pelvirex.java.annotations.Register;

/** 
 * Marker for classes registered to be loaded when the packager task initializes.
 */
@Register
public interface PackagerTaskStartup {

}
