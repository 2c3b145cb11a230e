// Stand-in for the maker's utilities library: casts the elements of a collection into a typed list.
package com.tordafen.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CastUtils {
	private CastUtils() {
	}

	/** A new list holding each element cast to {@code clazz}; throws ClassCastException on a mismatch. */
	public static <T> List<T> dynamicCastToList(Collection<?> collection, Class<T> clazz) {
		List<T> list = new ArrayList<T>(collection.size());
		for (Object element : collection) {
			list.add(clazz.cast(element));
		}
		return list;
	}
}
