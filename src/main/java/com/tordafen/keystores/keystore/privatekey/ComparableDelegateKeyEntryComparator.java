package com.tordafen.keystores.keystore.privatekey;

import java.util.Comparator;

/**
 * A Comparator that uses Comparable objects to compare the two
 * provided KeyEntry.
 *
 */
abstract class ComparableDelegateKeyEntryComparator<T extends Comparable<T>> implements
	Comparator<KeyEntry> {

	protected ComparableDelegateKeyEntryComparator() {
		// protected constructor
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(KeyEntry o1, KeyEntry o2) {
		T data1 = extractComparableData(o1);
		T data2 = extractComparableData(o2);
		// data1 must not be null because compareTo is called on it. Both values come from the same
		// extraction, so they always have the same type.
		return data1.compareTo(data2);
	}
	
	/**
	 * Extract a Comparable value from the provided KeyEntry
	 * to use in the comparison.
	 * 
	 * @param keyEntry to extract the comparable value from.
	 * 
	 * @return an instance of the comparable class to use in the comparison.
	 */
	protected abstract T extractComparableData(KeyEntry keyEntry);
}
