package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the account profile response.
 */
public class HomeProfileModel {

    @SerializedName("profile")
    @Expose
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public static class Profile {

        /**
         * The account's primary number in its 10-digit form.
         */
        @SerializedName("spn")
        @Expose
        private String spn;

        public String getSpn() {
            return spn;
        }

        public void setSpn(String spn) {
            this.spn = spn;
        }
    }
}
