/*
 * Stand-in for the phone runtime's HttpConnection (com.nttdocomo.io), with the members the game
 * calls. PhoneConnector opens it for http URLs.
 */
package com.nttdocomo.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {
	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;

	void connect() throws IOException;

	int getResponseCode() throws IOException;
}
