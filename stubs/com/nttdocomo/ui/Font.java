/*
 * Stand-in for the phone runtime's Font (com.nttdocomo.ui): an AWT font whose size comes from the
 * bits 0xf00 of the type, 0x100 to 0x400.
 */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public final class Font {
	private static final int[]	SIZES		= {12, 12, 16, 20, 10};
	static Font					defaultFont	= new Font(12);

	final java.awt.Font			awt;
	private final FontMetrics	metrics;

	private Font(int size) {
		awt		= new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, size);
		metrics	= new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);
	}

	public static Font getFont(int type) {
		return new Font(SIZES[(type >> 8) & 0xf]);
	}

	public static void setDefaultFont(Font font) {
		defaultFont	= font;
	}

	public int getHeight() {
		return metrics.getHeight();
	}

	public int getAscent() {
		return metrics.getAscent();
	}

	public int getDescent() {
		return metrics.getDescent();
	}

	public int stringWidth(String text) {
		return metrics.stringWidth(text);
	}
}
