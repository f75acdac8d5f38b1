/*
 * Proxy interceptor that makes the proxied object implement Augmented and seeds default augments
 * into its AugmentInfo. On first init it builds, once per class loader, a map from target class to
 * the registered augment classes listing it in AugmentsClasses. Unless dontSeed is set, it then
 * instantiates each mapped augment not already present for the proxy's resolved class. getAugments
 * and setAugments ignore their proxy arguments and read or replace the stored AugmentInfo.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

/**
 * This class handles instantiating default augments and keeps the augment
 * information.
 * 
 */
public class AugmentedInterceptor extends CustomInterceptor {

	private static final Logger log = Logger
			.getLogger(AugmentedInterceptor.class);

	private static volatile Map<Class<?>, List<Class<? extends Augment>>> defaultAugmentsByTarget;
	AugmentInfo augmentInfo;
	boolean initialized = false;
	private final boolean dontSeed;

	public AugmentedInterceptor(boolean dontSeed) {
		this.dontSeed = dontSeed;
	}

	@Override
	protected void define() {
		implement(Augmented.class);
	}

	@Override
	public void init(Proxy built) {
		// Repeated init calls keep the existing AugmentInfo and its augments.
		if (this.initialized) {
			return;
		}
		this.augmentInfo = new AugmentInfo((Augmented) built);
		Class<?> forClass = built.getResolvedClass();
		// The map is filled in a local variable and published through the volatile field, so
		// readers never see a partial map; concurrent first calls may each build it, with the last
		// assignment kept.
		if (defaultAugmentsByTarget == null) {
			Map<Class<?>, List<Class<? extends Augment>>> byTarget = new HashMap<Class<?>, List<Class<? extends Augment>>>();
			List<Class<Augment>> augmentClasses = ResourceValue
					.loadRegisteredClasses(Augment.class);
			for (Class<Augment> augClass : augmentClasses) {
				if (augClass.isAnnotationPresent(Augment.AugmentsClasses.class)) {
					Class<?>[] targetClasses = augClass.getAnnotation(
							Augment.AugmentsClasses.class).value();
					for (Class<?> targetClass : targetClasses) {
						List<Class<? extends Augment>> augClasses = byTarget
								.get(targetClass);
						if (augClasses == null) {
							augClasses = new ArrayList<Class<? extends Augment>>();
							byTarget.put(targetClass, augClasses);
						}
						augClasses.add(augClass);
					}
				}
			}
			defaultAugmentsByTarget = byTarget;
		}
		// The lookup uses the exact resolved class, so an augment annotated with a superclass is
		// not seeded on its subclasses.
		if (!this.dontSeed && defaultAugmentsByTarget.containsKey(forClass)) {
			List<Class<? extends Augment>> augClasses = defaultAugmentsByTarget
					.get(forClass);
			for (Class<? extends Augment> currClass : augClasses) {
				if (!augmentInfo.hasAugment(currClass)) {
					try {
						// Needs an accessible no-argument constructor; a failure is logged and
						// only that augment is skipped, and addAugment may still drop it if its
						// init returns false.
						Augment aug = currClass.newInstance();
						augmentInfo.addAugment(aug);
					} catch (Exception e) {
						log.warn("Error adding augment: " + currClass.getName(),
								e);
					}
				}
			}
		}
		this.initialized = true;
	}

	public AugmentInfo getAugments(Proxy proxy, MethodProxy mProxy) {
		return this.augmentInfo;
	}

	public void setAugments(AugmentInfo augs, Proxy proxy, MethodProxy mProxy) {
		this.augmentInfo = augs;
	}
}
