// Stand-in for the maker's certificate filter library: whether a filter accepted a certificate path.
package com.tordafen.lpcertfilter.results;

public class FilteringRulesResult {
	private final boolean accepted;

	public FilteringRulesResult(boolean accepted) {
		this.accepted = accepted;
	}

	public boolean isAccepted() {
		return accepted;
	}
}
