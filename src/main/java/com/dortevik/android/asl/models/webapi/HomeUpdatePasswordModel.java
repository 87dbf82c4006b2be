/*
 * Wraps a HomeSecurityModel under the "security" JSON key and carries no other fields or logic.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeUpdatePasswordModel {
    @SerializedName("security")
    @Expose
    private HomeSecurityModel security;

    public HomeSecurityModel getSecurity() {
        return security;
    }

    public void setSecurity(HomeSecurityModel security) {
        this.security = security;
    }



}
