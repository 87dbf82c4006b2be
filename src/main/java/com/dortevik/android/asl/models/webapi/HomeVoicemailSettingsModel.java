/*
 * Gson-mapped voicemail settings used in both directions: the Voicemail object is written out
 * under "voicemail". When the Gson instance honors @Expose, fields marked serialize = false are
 * only read from responses and are left out of JSON this model produces. Voicemail holds the
 * pickup time, a monitoring flag and a notifications list that are both read and written.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class HomeVoicemailSettingsModel {

    @SerializedName("voicemail")        // Fields for send
    @Expose
    private Voicemail voicemail;

    /**
     * Response status only; with serialize = false, a value set here does not appear in JSON
     * produced from this model.
     */
    @SerializedName("status")           // Fields for Receive
    @Expose(serialize = false)
    private Integer status;

    public Voicemail getVoicemail() {
        return voicemail;
    }

    public void setVoicemail(Voicemail voicemail) {
        this.voicemail = voicemail;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public static class Voicemail {

        @SerializedName("pickup_time")
        @Expose
        private Integer pickupTime;

        /**
         * Read from responses only; a value set here is not sent back.
         */
        @SerializedName("minimum_duration")
        @Expose(serialize = false)
        private Integer minimumDuration;

        @SerializedName("monitoring")
        @Expose
        private Boolean monitoring;

        @SerializedName("transcription_available")
        @Expose(serialize = false)
        private Boolean transcriptionAvailable;

        /**
         * List of Object, so Gson fills entries with generic values such as strings, numbers or
         * maps, and callers must check each entry's type; it starts empty rather than null.
         */
        @SerializedName("notifications")
        @Expose
        private List<Object> notifications = new ArrayList<>();


        public Boolean getTranscriptionAvailable() {
            return transcriptionAvailable;
        }

        public void setTranscriptionAvailable(Boolean transcriptionAvailable) {
            this.transcriptionAvailable = transcriptionAvailable;
        }

        public Integer getMinimumDuration() {
            return minimumDuration;
        }

        public void setMinimumDuration(Integer minimumDuration) {
            this.minimumDuration = minimumDuration;
        }

        public Boolean getMonitoring() {
            return monitoring;
        }

        public void setMonitoring(Boolean monitoring) {
            this.monitoring = monitoring;
        }

        public List<Object> getNotifications() {
            return notifications;
        }

        public void setNotifications(List<Object> notifications) {
            this.notifications = notifications;
        }

        public Integer getPickupTime() {
            return pickupTime;
        }

        public void setPickupTime(Integer pickupTime) {
            this.pickupTime = pickupTime;
        }
    }

}
