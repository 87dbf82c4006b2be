package com.dortevik.mobile.utilities;

/**
 * Text watcher that formats a phone number as it is typed, for the country of the default locale.
 * The app forces Locale.US, so numbers get US format (for example "(650) 555-1234"). Subclasses
 * override afterTextChanged and call super to keep the formatting.
 */
public class PhoneNumberFormattingTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {

    public PhoneNumberFormattingTextWatcher() {
        // The country-code constructor needs API 21; the no-argument one reads the default locale.
        super();
    }
}
