/*
 * Groups two runtime-visible annotations, each with one required string: a name for a method
 * parameter and a text describing a method's return value.
 */
package ca.pelvirex.java.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that describe a method for its MethodSpecification.
 */
public class Markup {

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.PARAMETER })
	public @interface ParamName {
		public String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface ReturnDescription {
		public String value();
	}

}
