/*
 * Thrown by HttpRequest.execute when a failed read reports an authentication challenge; carries
 * that message.
 */
package com.dortevik.android.asl.network.exceptions;

public class Network401Exception extends NetworkException {

	public Network401Exception(String message) {
		super(message);
	}
}
