/*
 * Entity labelled application/json, built either by buffering a stream or from a string encoded
 * with the platform default charset.
 */
package com.dortevik.android.asl.network;

import java.io.IOException;
import java.io.InputStream;

public class JsonHttpEntity extends HttpEntity {

	public JsonHttpEntity(InputStream entityStream) throws IOException {
		super(entityStream);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
	public JsonHttpEntity(String entityBody) {
		mEntityBytes = entityBody.getBytes();
	}

	@Override
	public String getMimeType() {
		return EntityFactory.MIME_JSON;
	}
}
