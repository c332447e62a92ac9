/*
 * True when a collection is null or has no elements, so callers need one check.
 */
package br.com.pelveria.util;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
