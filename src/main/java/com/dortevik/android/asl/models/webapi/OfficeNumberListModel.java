/*
 * Gson binding for a "phone_numbers" array of plain strings.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the office phone number list.
 */
@SuppressWarnings("unused")
public class OfficeNumberListModel {

    /**
     * No default list, so this is null when the key is absent; each number is kept as the text
     * received.
     */
    @SerializedName("phone_numbers")
    @Expose
    private List<String> phoneNumbers;

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
