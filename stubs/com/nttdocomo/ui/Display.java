/*
 * Stand-in for the phone runtime's Display (com.nttdocomo.ui): the Launcher shows the current
 * canvas.
 */
package com.nttdocomo.ui;

public final class Display {
	public static void setCurrent(Canvas canvas) {
		Launcher.current().canvas = canvas;
	}
}
