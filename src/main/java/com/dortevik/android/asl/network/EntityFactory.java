/*
 * Builds an entity from a body stream by its MIME type: XML and HTML become string entities, JSON
 * a JSON entity, and other types an anonymous entity that echoes the type back; a null type yields
 * null.
 */
package com.dortevik.android.asl.network;

import java.io.IOException;
import java.io.InputStream;

class EntityFactory {

	public static final String MIME_JSON = "application/json";
	public static final String MIME_TEXT_XML = "text/xml";
	private static final String MIME_TEXT_HTML = "text/html";

	public static HttpEntity getEntityByMime(InputStream entityStream, String mime) throws IOException {

		HttpEntity entity = null;

		if (mime != null) {
			// Prefix matching lets parameters pass, so a type such as text/html; charset=UTF-8
			// still selects the string entity.
			if (mime.startsWith(MIME_TEXT_XML) || mime.startsWith(MIME_TEXT_HTML)) {
				entity = new StringHttpEntity(entityStream);
			} else if (mime.startsWith(MIME_JSON)) {
				entity = new JsonHttpEntity(entityStream);
			} else {
				entity = new HttpEntity(entityStream) {
					String mime;

					public HttpEntity setMimeType(String mime) {
						this.mime = mime;
						return this;
					}

					@Override
					public String getMimeType() {
						return mime;
					}
				}.setMimeType(mime);
			}
		}

		return entity;
	}
}
