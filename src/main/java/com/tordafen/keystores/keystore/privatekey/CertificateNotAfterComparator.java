package com.tordafen.keystores.keystore.privatekey;

import java.util.Date;

/**
 * Comparator to sort by the ValidTo field of the certificate.
 */
class CertificateNotAfterComparator extends ComparableDelegateKeyEntryComparator<Date> {

	@Override
	protected Date extractComparableData(KeyEntry o) {
		// Ascending order puts the earliest expiry first; the date must not be null.
		return o.getCertificate().getNotAfter();
	}
}
