/*
 * Keeps the augments attached to one augmented object and gives each of them a back-reference to
 * it. addAugment keeps an augment only when its init returns true. getAugment matches by exact
 * class or a proxy's resolved class, and on a miss constructs and adds one, so an augment rejected
 * by init is returned but not stored. validate concatenates every augment's errors.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.ArrayList;
import java.util.List;

public class AugmentInfo {
	private final List<Augment> augments = new ArrayList<Augment>();
	private Augmented augmented;

	protected AugmentInfo() {
	}

	public AugmentInfo(Augmented augmented) {
		this.augmented = augmented;
	}

	/**
	 * Rebinds every stored augment, so they follow the owner when the owner object is replaced.
	 */
	void setAugmented(Augmented augmented) {
		this.augmented = augmented;
		for (Augment aug : this.augments) {
			aug.setAugmented(augmented);
		}
	}

	public List<Augment> getAugments() {
		return augments;
	}

	@SuppressWarnings("unchecked")
	public <A extends Augment> A getAugment(Class<A> augmentClass) {
		for (Augment aug : this.augments) {
			// && binds tighter than ||, so the resolved class is checked only for Proxy instances.
			if (aug.getClass().equals(augmentClass) || aug instanceof Proxy
					&& ((Proxy) aug).getResolvedClass().equals(augmentClass)) {
				return (A) aug;
			}
		}
		try {
			Augment aug = ReflectionCache.getCache(augmentClass).construct();
			addAugment(aug);
			return (A) aug;
		} catch (InstantiationException e) {
			throw new RuntimeException("Unexpected eror creating: "
					+ augmentClass.getName(), e);
		}
	}

	public void addAugment(Augment augment) {
		// The back-reference is set before init so init can inspect the owner.
		augment.setAugmented(this.augmented);
		if (augment.init()) {
			this.augments.add(augment);
		}
	}

	public boolean hasAugment(Class<? extends Augment> augmentClass) {
		for (Augment aug : this.augments) {
			Class<?> augClass = aug.getClass();
			// Proxied augments are compared by their resolved class, as in getAugment.
			if (aug instanceof Proxy) {
				augClass = ((Proxy) aug).getResolvedClass();
			}
			if (augClass.equals(augmentClass)) {
				return true;
			}
		}
		return false;
	}

	public List<String> validate() {
		List<String> errs = new ArrayList<String>();
		for (Augment aug : this.augments) {
			errs.addAll(aug.validate());
		}
		return errs;
	}
}
