package ca.pelvirex.java.spec.argument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ClassSpecification {

	/**
	 * Scanner handlers skip a class that carries this.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE })
	public @interface Ignore {
	}

}
