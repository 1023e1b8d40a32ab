/*
 * Stand-in for the phone runtime's MediaImage (com.nttdocomo.ui): use() decodes the GIF at its
 * URL through Connector; bytes after the GIF's end are ignored.
 */
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public final class MediaImage {
	private final String	url;
	private Image			image;

	MediaImage(String url) {
		this.url	= url;
	}

	public void use() throws IOException {
		try (InputStream input = Connector.openInputStream(url)) {
			image	= new Image(ImageIO.read(input));
		}
	}

	public Image getImage() {
		return image;
	}
}
