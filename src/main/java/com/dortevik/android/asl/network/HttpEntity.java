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
	 * A read failure is only printed, so the entity keeps whatever bytes arrived before the error,
	 * possibly none.
	 */
	public HttpEntity(InputStream entityStream) {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		try {
			StreamUtils.writeInputStream(entityStream, outStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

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
