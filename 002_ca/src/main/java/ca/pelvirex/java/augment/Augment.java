package ca.pelvirex.java.augment;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.valid.Validate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An augment is something useful that can be attached to another object, i.e.
 * ComponentColor
 */
@Register
public interface Augment extends Validate {

	/**
	 * AugmentInfo.addAugment sets this before calling init, so init may use it.
	 */
	public Augmented getAugmented();

	public void setAugmented(Augmented aug);

	/**
	 * Initialize your augment. If you return false, you augment will be
	 * considered useless and will not be added.
	 * 
	 * @return
	 */
	public boolean init();

	/**
	 * Use this annotation at the class level to specify which classes this
	 * auggment supports.  For example, a fade augement may only work for components.
	 * When looking for an augment class during seeding, this will prvent adding the fade augment as a default 
	 * to all object types.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AugmentsClasses {
		/**
		 * When seeding, this is matched exactly against the proxied object's resolved class.
		 * Subclasses of a listed class get no defaults.
		 */
		public Class<?>[] value();
	}
}
