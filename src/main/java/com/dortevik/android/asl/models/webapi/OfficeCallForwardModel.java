/*
 * Gson holder for an office extension's call forwarding settings, stored under "call_forward" by
 * OfficeExtensionModel: an enabled flag, the forwarding number as a string, and two boolean
 * options. Each flag is a boxed Boolean, so a key missing from the JSON leaves it null rather than
 * false.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class OfficeCallForwardModel {
    // No @SerializedName, so Gson uses the field name "enabled" as the JSON key.
    @Expose
    private Boolean enabled;
    @SerializedName("forwarding_number")
    @Expose
    private String forwardingNumber;
    @SerializedName("ring_local")
    @Expose
    private Boolean ringLocal;
    @SerializedName("require_keypress")
    @Expose
    private Boolean requireKeypress;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getForwardingNumber() {
        return forwardingNumber;
    }

    public void setForwardingNumber(String forwardingNumber) {
        this.forwardingNumber = forwardingNumber;
    }

    public Boolean getRingLocal() {
        return ringLocal;
    }

    public void setRingLocal(Boolean ringLocal) {
        this.ringLocal = ringLocal;
    }

    public Boolean getRequireKeypress() {
        return requireKeypress;
    }

    public void setRequireKeypress(Boolean requireKeypress) {
        this.requireKeypress = requireKeypress;
    }

}
