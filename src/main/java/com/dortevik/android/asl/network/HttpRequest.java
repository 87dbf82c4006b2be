/*
 * Performs one blocking HTTP call over HttpURLConnection: callers create a request with a method,
 * optionally attach an entity, call execute with a URL, then read the stored response. Execute
 * applies timeouts and headers, writes any entity body, reads the success or error stream into a
 * response entity chosen by its Content-Type, and disconnects once a connection was opened. An
 * authentication challenge surfaces as Network401Exception rather than as a response.
 */
package com.dortevik.android.asl.network;

import com.dortevik.android.asl.network.exceptions.Network401Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST, PUT
	}

	private static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
	private static final int DEFAULT_READ_TIMEOUT = 10000;

	private final HttpMethod mMethod;
	private final Map<String, String> mHeaders = new HashMap<>();

	private HttpEntity mEntity;
	private HttpResponse mResponse;

	public HttpRequest(HttpMethod requestMethod) {
		this.mMethod = requestMethod;
	}

	private void setHeader(String headerName, String headerValue) {
		mHeaders.put(headerName, headerValue);
	}

	public void setEntity(HttpEntity requestEntity) {
		// GET requests carry no body, so an entity set on them is dropped and no Content-Type
		// header is recorded.
		if (mMethod != HttpMethod.GET) {
			this.mEntity = requestEntity;
			setHeader("Content-Type", requestEntity.getMimeType());
		}
	}

	public HttpResponse getResponse() {
		return mResponse;
	}

	public void execute(String url) throws IOException, Network401Exception{

		URL requestUrl = new URL(url);
		HttpURLConnection urlConnection = null;

		try {

			urlConnection = (HttpURLConnection) requestUrl.openConnection();
			urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
			urlConnection.setUseCaches(false);

			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}

			urlConnection.setRequestMethod(mMethod.name());

			// Content-Length comes from the buffered byte count, so the full body size is known
			// before any byte is written.
			if (mEntity != null) {
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", mEntity.getMimeType());
                urlConnection.setRequestProperty("Content-Length", String.valueOf(mEntity.getLength()));
				InputStream entityInputStream = mEntity.getInputStream();
				OutputStream connectionStream = urlConnection.getOutputStream();
				StreamUtils.writeInputStream(entityInputStream, connectionStream);
			}

			InputStream is;

			try {
				is = urlConnection.getInputStream();
			} catch (IOException e) {

				is = urlConnection.getErrorStream();
				// HttpURLConnection throws on error status codes; the error stream then supplies
				// the body, and a message mentioning an authentication challenge becomes a 401
				// exception instead of a response.
				String message = e.getMessage();

				if(message != null) {
					if(message.contains("authentication challenge")){
						throw new Network401Exception(message);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Wrapped so callers only see the declared checked exceptions.
				throw new IOException(e);
			}

			String mimeType = urlConnection.getHeaderField("Content-Type");
			HttpEntity responseEntity = EntityFactory.getEntityByMime(is, mimeType);
			mResponse = new HttpResponse(responseEntity, urlConnection.getResponseMessage(), urlConnection.getResponseCode());

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
