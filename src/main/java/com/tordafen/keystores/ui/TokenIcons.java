package com.tordafen.keystores.ui;

import com.tordafen.icons.Icons;

import javax.swing.Icon;

/**
 * The Class TokenIcons exposes the token's key usage icons.
 */
public final class TokenIcons {

	/**
	 * Private constructor to avoid instances.
	 */
	private TokenIcons() {
	}

	/** The icons. */
	private static final Icons icons = new Icons();

	/** The Constant authUsage. */
	public static final Icon authUsage = (Icon) icons.getKeyUsageAuth1616();

	/** The Constant encUsage. */
	public static final Icon encUsage = (Icon) icons.getKeyUsageEnc1616();

	/** The Constant signUsage. */
	public static final Icon signUsage = (Icon) icons.getKeyUsageSign1616();
}
