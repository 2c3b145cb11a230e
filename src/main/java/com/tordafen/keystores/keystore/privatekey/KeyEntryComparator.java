/*
 * Orders key entries by one column: the constructor builds a comparator per column, lets a column
 * comparator pick the chosen one, wraps that to honour the ascending flag, and compare delegates
 * to this fixed chain.
 */
package com.tordafen.keystores.keystore.privatekey;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

public class KeyEntryComparator implements Comparator<KeyEntry> {

	/**
	 * Built once in the constructor and never replaced, so the order is fixed for the instance's
	 * life.
	 */
	private Comparator<KeyEntry> comparator;

	public KeyEntryComparator(SortedColumn sortedColumn,
			String selectedFieldNameInSubjectDN, boolean ascending) {

		Map<SortedColumn, Comparator<KeyEntry>> subcomparatorsForEachColumn = new EnumMap<SortedColumn, Comparator<KeyEntry>>(
				SortedColumn.class);
		subcomparatorsForEachColumn
				.put(SortedColumn.SUBJECT_SORTING,
						new CertificateSubjectComparator(
								selectedFieldNameInSubjectDN));
		subcomparatorsForEachColumn.put(SortedColumn.NOT_AFTER_SORTED,
				new CertificateNotAfterComparator());

		comparator = new KeyEntryBidirectionalComparator(
				new KeyEntryColumnComparator(sortedColumn,
						subcomparatorsForEachColumn),
				ascending);
	}

	@Override
	public int compare(KeyEntry o1, KeyEntry o2) {
		return comparator.compare(o1, o2);
	}
}
