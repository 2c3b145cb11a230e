// Stand-in for the maker's certificate filter library: accepts a path whose end-entity subject matches a regular expression.
package com.tordafen.lpcertfilter;

import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import com.tordafen.lpcertfilter.results.FilteringRulesResult;

public class LPCertFilter {
	public LPCertFilter() {
	}

	/**
	 * Accepted when the Java regular expression is found in the RFC 2253 subject name of
	 * {@code path[0]}. A malformed expression throws PatternSyntaxException.
	 */
	public FilteringRulesResult validate(X509Certificate[] path, String expression) {
		String subject = path[0].getSubjectX500Principal().getName(X500Principal.RFC2253);
		return new FilteringRulesResult(Pattern.compile(expression).matcher(subject).find());
	}
}
