/*
 * Gson holder for an office extension's voicemail section: enabled and email attachment flags,
 * plus the pickup time and PIN as strings. The Voicemail settings in HomeVoicemailSettingsModel
 * keep pickup time as an Integer, but here it is kept as text.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class OfficeVoicemailModel {
    @Expose
    private Boolean enabled;
    @SerializedName("email_attachment")
    @Expose
    private Boolean emailAttachment;
    @SerializedName("pickup_time")
    @Expose
    private String pickupTime;
    /**
     * PIN kept as a String, so leading zeros survive the round trip.
     */
    @Expose
    private String pin;

    public Boolean getEmailAttachment() {
        return emailAttachment;
    }

    public void setEmailAttachment(Boolean emailAttachment) {
        this.emailAttachment = emailAttachment;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

}
