/*
 * Builds a registry of mapping objects once, when the class loads, from the objects that
 * ResourceValue instantiates for the key "mapped". Each object is stored under its runtime class.
 * Lookups by class return the shared instance or fail with NullPointerException.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.resource.ResourceValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MappingsManager {
  private static final Logger log = Logger.getLogger(MappingsManager.class);
  /**
   * Keyed by concrete runtime class, so two discovered objects of the same class leave only the
   * later one.
   */
  private static Map<Class<? extends Mappings>, Mappings> mappingsByClass = new HashMap<Class<? extends Mappings>, Mappings>();
  private static boolean cpDumped = false;

  static {
    List<Object> mappingClasses = ResourceValue.instantiateValues("mapped");
    for (Object m : mappingClasses) {
      // A discovered object that is not a Mappings throws ClassCastException here, which fails
      // class initialisation.
      Mappings curr = (Mappings) m;
      log.debug("Discovered mappings class: " + curr.getClass().getName());
      mappingsByClass.put(curr.getClass(), curr);
    }
  }

  public static Mappings getMappings(Class<? extends Mappings> mappingsClass) {
    Mappings mappings = mappingsByClass.get(mappingsClass);
    if (mappings == null) {
      String msg = "Not a mappings class: " + mappingsClass.getName() + ".  Ensure jar containing: "
          + mappingsClass.getSimpleName() + " is on the classpath";
      // The classpath is logged only on the first failed lookup.
      if (!cpDumped) {
        log.warn(System.getProperty("java.class.path"));
        cpDumped = true;
      }
      throw new NullPointerException(msg);
    }
    return mappings;
  }

  public static Collection<Mappings> getMappings() {
    // The returned collection is the map's live values view.
    return mappingsByClass.values();
  }
}
