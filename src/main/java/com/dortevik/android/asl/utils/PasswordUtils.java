package com.dortevik.android.asl.utils;

/**
 * Character checks for new passwords.
 */
public class PasswordUtils {

	/**
	 * True when the password holds at least one character that is not a letter: a digit or a
	 * symbol.
	 */
	public static boolean isContainingNonAlphabetic(String password) {
		for (int i = 0; i < password.length(); i++) {
			if (!Character.isLetter(password.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the password holds at least one letter.
	 */
	public static boolean isContainingAlphabetic(String password) {
		for (int i = 0; i < password.length(); i++) {
			if (Character.isLetter(password.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
