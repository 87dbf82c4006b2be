/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortevik.mobile;

public class Some {}
