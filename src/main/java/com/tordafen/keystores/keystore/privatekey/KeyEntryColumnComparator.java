package com.tordafen.keystores.keystore.privatekey;

import java.util.Comparator;
import java.util.Map;

/**
 * Column comparator
 *
 */
class KeyEntryColumnComparator implements Comparator<KeyEntry> {

	private SortedColumn columnSorted;
	private Map<SortedColumn, Comparator<KeyEntry>> comparators;	

	/**
	 * Constructor with the sorted column and Comparator mapping among the
	 * column being used in the view.
	 * 
	 * @param columnSorted
	 *            with the column sorted by the user.
	 * @param comparators
	 *            with the map among the column being used in the view.
	 */
	public KeyEntryColumnComparator(SortedColumn columnSorted, Map<SortedColumn, Comparator<KeyEntry>> comparators) {
		this.columnSorted = columnSorted;
		this.comparators = comparators;
	}

	@Override
	public int compare(KeyEntry o1, KeyEntry o2) {
		// The comparator is looked up on every compare. The sorted column must have a map entry,
		// or compare throws NullPointerException.
		Comparator<KeyEntry> comparator =  comparators.get(columnSorted);
		return comparator.compare(o1, o2);
	}
}
