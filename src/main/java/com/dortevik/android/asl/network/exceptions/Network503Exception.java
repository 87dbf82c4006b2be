/*
 * Message-only NetworkException subtype that adds no behaviour of its own.
 */
package com.dortevik.android.asl.network.exceptions;

public class Network503Exception extends NetworkException {
	public Network503Exception(String message) {
		super(message);
	}
}
