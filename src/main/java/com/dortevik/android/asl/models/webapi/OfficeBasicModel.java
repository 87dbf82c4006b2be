/*
 * Gson binding holding only the "name" string of an office extension's basic section; it stays
 * null when the key is absent.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "basic" section of an office extension.
 */
@SuppressWarnings("unused")
public class OfficeBasicModel {

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
