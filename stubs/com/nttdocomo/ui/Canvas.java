/*
 * Stand-in for the phone runtime's Canvas (com.nttdocomo.ui): a 240x240 image that Graphics draws
 * on, and the keypad and soft keys of the Launcher that created it.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
	final Launcher		phone	= Launcher.current();
	final BufferedImage	image	= new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);

	public abstract void paint(Graphics graphics);

	public Graphics getGraphics() {
		return new Graphics(this);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** One bit for each key held down, 1 << key number (see Launcher.press). */
	public int getKeypadState() {
		return phone.keys;
	}

	public void setSoftLabel(int key, String label) {
		phone.setSoftLabel(key, label);
	}
}
