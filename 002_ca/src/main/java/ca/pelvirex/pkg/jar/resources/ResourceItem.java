/*
 * Gives a name and a path for each resource listing item.
 */
package ca.pelvirex.pkg.jar.resources;

public interface ResourceItem {

	String getName();

	String getPath();

}
