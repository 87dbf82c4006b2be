/*
 * Message-only NetworkException subtype, letting callers catch it separately from the others.
 */
package com.dortevik.android.asl.network.exceptions;

public class Network404Exception extends NetworkException {

	public Network404Exception(String message) {
		super(message);
	}
}
