package com.dortevik.android.asl.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a whole body in memory as bytes. Each getInputStream call starts a fresh reader over the
 * same bytes.
 */
public abstract class HttpEntity {

	byte[] mEntityBytes;

	HttpEntity() {};

	/**
	 * A read failure is passed to the caller, so no entity is made from a partial body.
	 */
	public HttpEntity(InputStream entityStream) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		StreamUtils.writeInputStream(entityStream, outStream);

		mEntityBytes = outStream.toByteArray();
	}

	public abstract String getMimeType();

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mEntityBytes);
	}

	public int getLength() {
		return mEntityBytes.length;
	}
}
