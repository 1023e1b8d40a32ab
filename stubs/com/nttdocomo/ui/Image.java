/*
 * Stand-in for the phone runtime's Image (com.nttdocomo.ui): a decoded AWT image.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	final BufferedImage	image;

	Image(BufferedImage image) {
		this.image	= image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void dispose() {
	}
}
