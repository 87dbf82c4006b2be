package com.dortevik.android.asl.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Copies the whole input into the output and closes the input. A null input writes nothing,
	 * as for an error response that has no body. The output is flushed but left open.
	 */
	public static void writeInputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		if (inputStream == null) {
			return;
		}

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}
	}
}
