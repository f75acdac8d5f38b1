package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.Register;

/**
 * Implementations are registered under "mapped" and collected by MappingsManager.
 */
@Register("mapped")
public interface Mappings {

}
