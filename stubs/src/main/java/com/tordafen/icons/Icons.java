// Stand-in for the maker's icons library: the key usage art is missing, so each icon is a blank transparent 16x16 placeholder.
package com.tordafen.icons;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class Icons {
	public Icons() {
	}

	public ImageIcon getKeyUsageAuth1616() {
		return blankIcon();
	}

	public ImageIcon getKeyUsageEnc1616() {
		return blankIcon();
	}

	public ImageIcon getKeyUsageSign1616() {
		return blankIcon();
	}

	private static ImageIcon blankIcon() {
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
