// Stand-in for the maker's certificate library: picks chosen subject attributes of a certificate for display.
package com.tordafen.commons.cert;

import java.security.cert.X509Certificate;
import java.util.StringJoiner;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class DNTools {
	private DNTools() {
	}

	/**
	 * The subject's values for the comma-separated attribute names of {@code format} (CN, O, OU, C,
	 * L, ST, E, ..., case-insensitive), joined with " - ". A name the subject lacks, or that is no
	 * attribute at all (such as SOURCE), gives an empty part. A repeated attribute gives its first
	 * value in RFC 2253 order.
	 */
	public static String getFormattedSubjectDN(X509Certificate certificate, String format) {
		X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		StringJoiner joiner = new StringJoiner(" - ");
		for (String name : format.split(",")) {
			joiner.add(valueOf(subject, name.trim()));
		}
		return joiner.toString();
	}

	private static String valueOf(X500Name subject, String name) {
		ASN1ObjectIdentifier oid;
		try {
			oid = BCStyle.INSTANCE.attrNameToOID(name);
		} catch (RuntimeException e) {
			// BC rejects names it does not know (SOURCE, or an empty name) with a runtime exception.
			return "";
		}
		RDN[] rdns = subject.getRDNs();
		// The encoding lists the RDNs in the reverse of RFC 2253 order.
		for (int i = rdns.length - 1; i >= 0; i--) {
			for (AttributeTypeAndValue typeAndValue : rdns[i].getTypesAndValues()) {
				if (typeAndValue.getType().equals(oid)) {
					return toText(typeAndValue.getValue());
				}
			}
		}
		return "";
	}

	private static String toText(ASN1Encodable value) {
		if (value instanceof ASN1String) {
			return ((ASN1String) value).getString();
		}
		return IETFUtils.valueToString(value);
	}
}
