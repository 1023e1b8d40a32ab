/*
 * Stand-in for the phone runtime's Dialog (com.nttdocomo.ui). Type 3 asks yes/no and show()
 * answers 4 for yes and 8 for no; the other types have one OK button, answered 1.
 */
package com.nttdocomo.ui;

public final class Dialog {
	private final int		type;
	private final String	title;
	private String			text	= "";

	public Dialog(int type, String title) {
		this.type	= type;
		this.title	= title;
	}

	public void setFont(Font font) {
	}

	public void setText(String text) {
		this.text	= text;
	}

	public int show() {
		return Launcher.current().dialog(type == 3, title, text);
	}
}
