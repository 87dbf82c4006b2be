/*
 * Checked NetworkException subtype that only carries a message and adds no state.
 */
package com.dortevik.android.asl.network.exceptions;

public class Network400Exception extends NetworkException {

	public Network400Exception(String message) {
		super(message);
	}
}
