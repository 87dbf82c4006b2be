/*
 * Gson shapes for sending one contact and reading back the result: the outer object wraps a
 * contact with a display name, a given and family name pair, typed phone and e-mail lists, and
 * tags. Only the contact id has a getter; the other nested fields are set from Java and reach the
 * server only through Gson.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body for uploading one address-book contact under the "contact" key. The answer has
 * the same shape, with the id the server gave the contact.
 */
public class HomeUploadContactModel {

    /**
     * Null in a response without a "contact" key, so check it before reading the id.
     */
    @SerializedName("contact")
    @Expose
    private HomeContactToUploadModel contact;

    public HomeContactToUploadModel getContact() {
        return contact;
    }

    public void setContact(HomeContactToUploadModel contact) {
        this.contact = contact;
    }

    public static class HomeContactToUploadModel {

        /**
         * Given by the server; read from the answer and never sent.
         */
        @SerializedName("id")
        @Expose(serialize = false)
        private String id;

        @SerializedName("display_name")
        @Expose
        private String displayName;

        /**
         * Written as {"given_name":...,"family_name":...}; a null name, or a null part of it, is
         * left out under Gson's default null handling.
         */
        @SerializedName("name")
        @Expose
        private HomeContactNameModel name;

        /**
         * Each entry becomes {"type":...,"value":...}; a null list leaves the key out, while an
         * empty list sends [].
         */
        @SerializedName("phone_numbers")
        @Expose
        private List<HomeContactNumberModel> phoneNumbers;

        @SerializedName("emails")
        @Expose
        private List<HomeContactEmailModel> emails;

        /**
         * Holds "favorite" for a favorite contact.
         */
        @SerializedName("tags")
        @Expose
        private List<Object> tags;

        public String getId() {
            return id;
        }

        /**
         * Sent alongside the structured name; nothing here keeps the two in agreement.
         */
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setName(HomeContactNameModel name) {
            this.name = name;
        }

        public void setPhoneNumbers(List<HomeContactNumberModel> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }

        public void setEmails(List<HomeContactEmailModel> emails) {
            this.emails = emails;
        }

        /**
         * As List<Object>, Gson writes each element by its runtime type, so plain strings go out
         * as JSON strings, e.g. ["favorite"].
         */
        public void setTags(List<Object> tags) {
            this.tags = tags;
        }
    }

    public static class HomeContactNameModel {

        @SerializedName("given_name")
        @Expose
        private String givenName;

        @SerializedName("family_name")
        @Expose
        private String familyName;

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }
    }

    /**
     * A phone number with its lower-cased label as the type, e.g. "mobile".
     */
    public static class HomeContactNumberModel {

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("value")
        @Expose
        private String value;

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Same keys as HomeContactNumberModel; the two are separate classes with no shared parent.
     */
    public static class HomeContactEmailModel {

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("value")
        @Expose
        private String value;

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
