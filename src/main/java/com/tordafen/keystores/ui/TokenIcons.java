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
	public static final Icon authUsage = icons.getKeyUsageAuth1616();

	/** The Constant encUsage. */
	public static final Icon encUsage = icons.getKeyUsageEnc1616();

	/** The Constant signUsage. */
	public static final Icon signUsage = icons.getKeyUsageSign1616();
}
