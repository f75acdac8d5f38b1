package ca.pelvirex.java.augment;

/**
 * Implemented by proxies built with an AugmentedInterceptor, which answers these methods.
 */
public interface Augmented {

	public AugmentInfo getAugments();

	public void setAugments(AugmentInfo augs);
}
