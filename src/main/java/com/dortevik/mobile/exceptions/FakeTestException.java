package com.dortevik.mobile.exceptions;

/**
 * Unchecked exception thrown on purpose to emulate a crash, for testing crash reporting.
 */
public class FakeTestException extends RuntimeException {

    public FakeTestException() {
        super("Emulated crash");
    }
}
