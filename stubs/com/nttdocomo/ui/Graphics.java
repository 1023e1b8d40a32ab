/*
 * Stand-in for the phone runtime's Graphics (com.nttdocomo.ui): draws on the canvas's image with
 * AWT; unlock(true) shows what was drawn.
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public final class Graphics {
	private final Canvas		canvas;
	private final Graphics2D	g;

	Graphics(Canvas canvas) {
		this.canvas	= canvas;
		this.g		= canvas.image.createGraphics();
		setFont(Font.defaultFont);
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	/** The eight basic colours: bit 2 red, bit 1 green, bit 0 blue; 0 is black and 7 white. */
	public static int getColorOfName(int name) {
		return ((name & 4) != 0 ? 0xff0000 : 0) | ((name & 2) != 0 ? 0xff00 : 0) | ((name & 1) != 0 ? 0xff : 0);
	}

	public void lock() {
	}

	/**
	 * Here unlock shows the image whether forced or not, and lock counts nothing; on the phone an
	 * unforced unlock shows the image only once it balances every lock.
	 */
	public void unlock(boolean forced) {
		canvas.phone.show(canvas);
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/** y is the baseline. */
	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y);
	}

	/** x, y is the image's top-left corner. */
	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.image, x, y, null);
	}
}
