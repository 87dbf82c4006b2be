/*
 * Gson binding for a device's type string and its enabled flag.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "device" object of an office extension's mobile device.
 */
@SuppressWarnings("unused")
public class OfficeDeviceModel {

    @SerializedName("type")
    @Expose
    private String type;

    /**
     * A boxed Boolean, so a missing key leaves it null, and unboxing getEnabled() without a null
     * check throws.
     */
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
