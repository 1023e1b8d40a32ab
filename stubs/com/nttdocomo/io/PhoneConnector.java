/*
 * Stand-in for the phone's three URL schemes, registered with javax.microedition.io.Connector
 * (microemu-cldc) by the Launcher:
 * - scratchpad:///0;pos=N[,length=L]: the phone's storage, one file of SPsize bytes, zero-filled
 *   when new; its streams start at pos.
 * - resource:///NAME: a file packed with the application; its stream holds the whole file.
 * - http://...: an HttpConnection over the JDK's HTTP client; the body is read whole on connect().
 */
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectorAdapter;

public final class PhoneConnector extends ConnectorAdapter {
	private final File			scratchpad;
	private final HttpClient	client		= HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public PhoneConnector(File scratchpad, int size) throws IOException {
		this.scratchpad	= scratchpad;
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "rw")) {
			if (file.length() < size) {
				file.setLength(size);
			}
		}
	}

	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (url.startsWith("scratchpad:")) {
			String	pos	= url.substring(url.indexOf("pos=") + 4);
			return new Scratchpad(Integer.parseInt(pos.split(",")[0]));
		}
		if (url.startsWith("resource:///")) {
			InputStream	input	= PhoneConnector.class.getResourceAsStream("/" + url.substring(12));
			if (input == null) {
				throw new ConnectionNotFoundException(url);
			}
			try (input) {
				return new Resource(input.readAllBytes());
			}
		}
		return new Http(url);
	}

	private abstract static class Streams implements StreamConnection {
		public InputStream openInputStream() throws IOException {
			throw new IOException("not readable");
		}

		public OutputStream openOutputStream() throws IOException {
			throw new IOException("not writable");
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
		}
	}

	private final class Scratchpad extends Streams {
		private final int	pos;

		Scratchpad(int pos) {
			this.pos	= pos;
		}

		public InputStream openInputStream() throws IOException {
			return Channels.newInputStream(FileChannel.open(scratchpad.toPath()).position(pos));
		}

		public OutputStream openOutputStream() throws IOException {
			return Channels.newOutputStream(FileChannel.open(scratchpad.toPath(), StandardOpenOption.WRITE).position(pos));
		}
	}

	private static final class Resource extends Streams {
		private final byte[]	data;

		Resource(byte[] data) {
			this.data	= data;
		}

		public InputStream openInputStream() {
			return new ByteArrayInputStream(data);
		}
	}

	private final class Http extends Streams implements HttpConnection {
		private final HttpRequest.Builder		request;
		private final ByteArrayOutputStream		body		= new ByteArrayOutputStream();
		private String							method		= "GET";
		private HttpResponse<byte[]>			response;

		Http(String url) {
			request	= HttpRequest.newBuilder(URI.create(url).normalize());
		}

		public void setRequestMethod(String method) {
			this.method	= method;
		}

		public void setRequestProperty(String key, String value) {
			request.header(key, value);
		}

		public OutputStream openOutputStream() {
			return body;
		}

		public void connect() throws IOException {
			try {
				response	= client.send(request.method(method, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
								HttpResponse.BodyHandlers.ofByteArray());
			} catch (InterruptedException exc) {
				throw new IOException(exc);
			}
		}

		public int getResponseCode() {
			return response.statusCode();
		}

		public long getLength() {
			return response.headers().firstValueAsLong("Content-Length").orElse(-1);
		}

		public String getType() {
			return response.headers().firstValue("Content-Type").orElse(null);
		}

		public String getEncoding() {
			return null;
		}

		public InputStream openInputStream() {
			return new ByteArrayInputStream(response.body());
		}
	}
}
