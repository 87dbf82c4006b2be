/*
 * Gson body carrying one "email" string for a password reset; a null email is left out of the JSON
 * under Gson's default null handling.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for an office password reset.
 */
@SuppressWarnings("unused")
public class OfficeResetPassword {

    @SerializedName("email")
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
