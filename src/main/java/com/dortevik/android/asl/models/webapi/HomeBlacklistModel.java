/*
 * Gson binding for the blacklist object in both directions: a Blacklist holds a Settings object
 * and an untyped entries list, and Settings holds one object for each of the community, nomorobo
 * and personal lists. Each of the three list classes is its own type but carries only the enabled
 * flag and treatment string inherited from BlacklistSetting.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the "blacklist" object: the settings of the three blacklists, and the entries.
 */
public class HomeBlacklistModel {

    /**
     * Null when a response has no "blacklist" key, so check it before reading the settings.
     */
    @SerializedName("blacklist")
    @Expose
    private Blacklist blacklist;

    public Blacklist getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    /**
     * A null entries list is left out of outgoing JSON, so a request then carries only the
     * settings.
     */
    public static class Blacklist {

        /**
         * Null when the key is absent, and so is any of the three settings objects whose key is
         * missing.
         */
        @SerializedName("settings")
        @Expose
        private Settings settings;

        /**
         * Typed as Object, so Gson reads each element into maps, lists, strings, doubles or
         * booleans rather than into a model class.
         */
        @SerializedName("entries")
        @Expose
        private List<Object> entries;

        public Settings getSettings() {
            return settings;
        }

        public void setSettings(Settings settings) {
            this.settings = settings;
        }

        public List<Object> getEntries() {
            return entries;
        }

        public void setEntries(List<Object> entries) {
            this.entries = entries;
        }
    }

    public static class Settings {

        /**
         * Each list reuses the BlacklistSetting keys, so the JSON looks like
         * {"community_blacklist":{"enabled":true,"treatment":"..."}}.
         */
        @SerializedName("community_blacklist")
        @Expose
        private CommunityBlacklist communityBlacklist;

        @SerializedName("nomorobo_blacklist")
        @Expose
        private NomoroboBlacklist nomoroboBlacklist;

        @SerializedName("personal_blacklist")
        @Expose
        private PersonalBlacklist personalBlacklist;

        public CommunityBlacklist getCommunityBlacklist() {
            return communityBlacklist;
        }

        public void setCommunityBlacklist(CommunityBlacklist communityBlacklist) {
            this.communityBlacklist = communityBlacklist;
        }

        public NomoroboBlacklist getNomoroboBlacklist() {
            return nomoroboBlacklist;
        }

        public void setNomoroboBlacklist(NomoroboBlacklist nomoroboBlacklist) {
            this.nomoroboBlacklist = nomoroboBlacklist;
        }

        public PersonalBlacklist getPersonalBlacklist() {
            return personalBlacklist;
        }

        /**
         * A null setting is left out of outgoing JSON under Gson's default of not writing nulls,
         * so a request can carry just one list.
         */
        public void setPersonalBlacklist(PersonalBlacklist personalBlacklist) {
            this.personalBlacklist = personalBlacklist;
        }
    }

    /**
     * One blacklist's switch and the treatment of a blocked call. The flag is a primitive, so a
     * missing key reads as false.
     */
    public static class BlacklistSetting {

        @SerializedName("enabled")
        @Expose
        private boolean enabled;

        /**
         * Kept as the text received; this class does not check it against any set of values.
         */
        @SerializedName("treatment")
        @Expose
        private String treatment;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getTreatment() {
            return treatment;
        }

        public void setTreatment(String treatment) {
            this.treatment = treatment;
        }
    }

    public static class CommunityBlacklist extends BlacklistSetting {
    }

    public static class NomoroboBlacklist extends BlacklistSetting {
    }

    public static class PersonalBlacklist extends BlacklistSetting {
    }
}
