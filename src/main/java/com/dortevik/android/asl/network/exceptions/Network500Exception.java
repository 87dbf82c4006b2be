/*
 * Checked NetworkException subtype with no fields beyond the inherited message.
 */
package com.dortevik.android.asl.network.exceptions;

public class Network500Exception extends NetworkException {

	public Network500Exception(String message) {
		super(message);
	}
}
