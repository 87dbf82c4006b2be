/*
 * Buffered entity labelled text/xml whose bytes can be decoded back into a string.
 */
package com.dortevik.android.asl.network;

import com.dortevik.android.asl.utils.ASLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringHttpEntity extends HttpEntity {

	public StringHttpEntity(InputStream entityStream) throws IOException {
		super(entityStream);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
	public String getString() {

		StringBuilder entityBuilder = new StringBuilder();
		// Decodes with the platform default charset and joins lines without their terminators, so
		// a body of two lines a and b comes back as ab; a read error ends decoding and returns
		// what was joined so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mEntityBytes)));

		try {
			String readedLine;

			while((readedLine = reader.readLine()) != null) {
				entityBuilder.append(readedLine);
			}
		} catch (IOException e) {
			ASLog.e("Error while converting stream to string: " + e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return entityBuilder.toString();
	}

	@Override
	public String getMimeType() {
		return EntityFactory.MIME_TEXT_XML;
	}
}
