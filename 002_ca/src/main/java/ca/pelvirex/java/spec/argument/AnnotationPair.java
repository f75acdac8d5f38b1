/*
 * Keeps each annotation with its annotationType, so lists can be matched by type; getPairs wraps
 * an array in its own order.
 */
package ca.pelvirex.java.spec.argument;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * An annotation kept with its type.
 */
public class AnnotationPair {

	private final Class<? extends Annotation> type;

	private final Annotation annotation;

	public AnnotationPair(Class<? extends Annotation> type, Annotation annotation) {
		this.type = type;
		this.annotation = annotation;
	}

	/**
	 * An empty array gives an empty list; a null array throws NullPointerException.
	 */
	public static List<AnnotationPair> getPairs(Annotation[] annotations) {
		List<AnnotationPair> pairs = new ArrayList<AnnotationPair>();
		for (Annotation a : annotations) {
			pairs.add(new AnnotationPair(a.annotationType(), a));
		}
		return pairs;
	}

}
