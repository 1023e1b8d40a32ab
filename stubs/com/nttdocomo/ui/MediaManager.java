/*
 * Stand-in for the phone runtime's MediaManager (com.nttdocomo.ui).
 */
package com.nttdocomo.ui;

public final class MediaManager {
	public static MediaImage getImage(String url) {
		return new MediaImage(url);
	}
}
