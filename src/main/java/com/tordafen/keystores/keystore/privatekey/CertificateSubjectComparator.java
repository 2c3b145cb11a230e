package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.cert.DNTools;

/**
 * Comparator to sort by the Subject field of the certificate. The specific
 * subject field comparison criteria used is passed in the constructor.
 * 
 */
class CertificateSubjectComparator extends ComparableDelegateKeyEntryComparator<String> {

	private String subjectDNFieldComparisonCriteria;

	/**
	 * Constructor with the specific subject field comparison criteria to be used.
	 * 
	 * @param subjectDNFieldComparisonCriteria
	 *            : the specific subject field comparison criteria
	 */
	public CertificateSubjectComparator(String subjectDNFieldComparisonCriteria) {
		this.subjectDNFieldComparisonCriteria = subjectDNFieldComparisonCriteria;
	}

	@Override
	protected String extractComparableData(KeyEntry o) {
		// The formatted subject DN strings are compared with String.compareTo, so ordering is
		// lexicographic and case-sensitive. A null result would make compare throw.
		return DNTools.getFormattedSubjectDN(o.getCertificate(), subjectDNFieldComparisonCriteria);
	}
}
