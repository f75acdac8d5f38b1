/*
 * Runtime-visible on types and parameters; its boolean defaults to true, so writing @Required
 * alone reads as true.
 */
package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.PARAMETER })
public @interface Required {
	boolean value() default true;
}
