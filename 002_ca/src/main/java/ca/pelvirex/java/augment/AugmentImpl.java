/*
 * Base augment holding a back-reference to its augmented object that is excluded from XML and
 * serialization. init accepts by default and validate reports no errors, so subclasses override
 * only what they need.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.valid.ValidateImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class AugmentImpl extends ValidateImpl implements Augment {

	@XMLIgnore
	protected transient Augmented augmented;

	protected AugmentImpl() {
	}

	@Override
	public Augmented getAugmented() {
		return augmented;
	}

	public void setAugmented(Augmented aug) {
		this.augmented = aug;
	}

	@Override
	public boolean init() {
		return true;
	}

	public List<String> validate() {
		return new ArrayList<String>();
	}
}
