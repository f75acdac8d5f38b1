/*
 * Contract for objects holding Augment instances: callers list them, look one up by class, test
 * for one, and add or set one.
 */
package ca.pelvirex.java.augment;

import java.util.List;

public interface Augmentable {

	public List<Augment> getAugments();

	public <A extends Augment> A getAugment(Class<A> augmentClass);

	public void addAugment(Augment augment);

	public boolean hasAugment(Class<? extends Augment> augClass);

	public void setAugment(Augment aug);
}
