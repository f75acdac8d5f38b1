/*
 * List-backed Augmentable that matches augments by exact runtime class, so subclasses and proxies
 * never match. getAugment returns null on a miss instead of creating an augment, and addAugment
 * allows duplicates.
 */
package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.List;

public class AugmentableImpl implements Augmentable {

	private final List<Augment> augments = new ArrayList<Augment>();

	@Override
	public List<Augment> getAugments() {
		return this.augments;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <A extends Augment> A getAugment(Class<A> augmentClass) {
		for (Augment a : this.augments) {
			if (a.getClass().equals(augmentClass)) {
				return (A) a;
			}
		}
		return null;
	}

	@Override
	public void addAugment(Augment augment) {
		this.augments.add(augment);
	}

	@Override
	public boolean hasAugment(Class<? extends Augment> augClass) {
		for (Augment a : this.augments) {
			if (a.getClass().equals(augClass)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setAugment(Augment aug) {
		// Removes every augment of the same exact class, then appends the new one at the end of
		// the list.
		List<Augment> toRemove = new ArrayList<Augment>();
		for (Augment a : this.augments) {
			if (a.getClass().equals(aug.getClass())) {
				toRemove.add(a);
			}
		}
		this.augments.removeAll(toRemove);
		this.augments.add(aug);
	}

}
