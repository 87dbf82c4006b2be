/*
 * Gson binding for a page of voicemail messages, each with an id, a new flag, the caller's number
 * and name, a download resource, a duration and a date. Duration and date stay strings as received
 * and are left to callers to parse.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for one page of voicemail messages in a folder; an empty list means the end of the
 * folder was reached.
 */
public class HomeVoicemailMessagesModel {

    /**
     * A missing key leaves this empty rather than null; an explicit JSON null still sets null.
     */
    @SerializedName("messages")
    @Expose
    private List<HomeVoicemailMessage> messages = new ArrayList<>();

    public List<HomeVoicemailMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<HomeVoicemailMessage> messages) {
        this.messages = messages;
    }

    public static class HomeVoicemailMessage {

        @SerializedName("id")
        @Expose
        private String id;

        /**
         * Primitive, so a message without "is_new" reads as not new.
         */
        @SerializedName("is_new")
        @Expose
        private boolean isNew;

        /**
         * Number and name may each be null when their key is absent; nothing here falls back from
         * one to the other.
         */
        @SerializedName("remote_number")
        @Expose
        private String remoteNumber;

        @SerializedName("remote_name")
        @Expose
        private String remoteName;

        /**
         * The message's download resource, to be turned into a playable URL.
         */
        @SerializedName("url")
        @Expose
        private String url;

        /**
         * Length in seconds, as text.
         */
        @SerializedName("duration")
        @Expose
        private String duration;

        /**
         * UTC time without a zone, like "2020-01-01T00:00:00".
         */
        @SerializedName("date")
        @Expose
        private String date;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Named getIsNew; Gson binds through the field and its serialized name, so renaming this
         * accessor leaves the JSON unchanged.
         */
        public boolean getIsNew() {
            return isNew;
        }

        public void setIsNew(boolean isNew) {
            this.isNew = isNew;
        }

        public String getRemoteNumber() {
            return remoteNumber;
        }

        public void setRemoteNumber(String remoteNumber) {
            this.remoteNumber = remoteNumber;
        }

        public String getRemoteName() {
            return remoteName;
        }

        public void setRemoteName(String remoteName) {
            this.remoteName = remoteName;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * A value of "42" means 42 seconds; Integer.parseInt is needed for arithmetic and throws
         * on blank or non-numeric text.
         */
        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        /**
         * The text has no zone offset, so parse it as UTC explicitly; parsing it in the device
         * zone shifts the time by that zone's offset.
         */
        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
