/*
 * Holder for the nested XMLMapTo annotation, runtime-visible on types and taking one required
 * string.
 */
package ca.pelvirex.java.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class MapTo {

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE })
	public @interface XMLMapTo {
		public String value();
	}

}
