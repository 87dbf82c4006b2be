/*
 * Immutable holder for a finished call's body entity, status message and status code; the
 * constructor is package-private, so only network code builds it.
 */
package com.dortevik.android.asl.network;

public class HttpResponse {

	private final HttpEntity mResponseEntity;
	private final String mStatusMessage;
	private final int mStatusCode;

	HttpResponse(HttpEntity responseEntity, String statusMessage, int statusCode) {
		this.mResponseEntity = responseEntity;
		this.mStatusMessage = statusMessage;
        this.mStatusCode = statusCode;
	}

	public HttpEntity getEntity() {
		return mResponseEntity;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

    public int getStatusCode() {
        return mStatusCode;
    }
}
