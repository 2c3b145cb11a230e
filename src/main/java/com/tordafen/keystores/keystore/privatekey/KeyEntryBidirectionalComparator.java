package com.tordafen.keystores.keystore.privatekey;

import java.util.Comparator;

/**
 * Class use to compare two certificates. The order depends on the comparator
 * object given in the constructor and on the value of the ascendantSort boolean
 * 
 *
 */
class KeyEntryBidirectionalComparator implements Comparator<KeyEntry> {

	private Comparator<KeyEntry> comparator;
	private boolean ascendantSort;

	/**
	 * Constructor.
	 * 
	 * @param comparator
	 *            Comparator used to compare the two certificates.
	 * @param ascendantSort
	 *            Boolean indicating is the sort should be ascendent or
	 *            descendant.
	 */
	public KeyEntryBidirectionalComparator(Comparator<KeyEntry> comparator,
			boolean ascendantSort) {
		this.comparator = comparator;
		this.ascendantSort = ascendantSort;
	}

	@Override
	public int compare(KeyEntry o1, KeyEntry o2) {
		// Descending order just negates the wrapped result, so entries equal in one direction stay
		// equal in the other.
		int comparison = comparator.compare(o1, o2);

		// Invert order if descendant is asked.
		return ascendantSort ? comparison : -comparison;
	}
}
