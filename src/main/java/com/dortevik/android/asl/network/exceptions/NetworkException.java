/*
 * Checked base exception for the network package; its subtypes differ only by type, each passing
 * its message here.
 */
package com.dortevik.android.asl.network.exceptions;

public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
}
