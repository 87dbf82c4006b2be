/*
 * Gson-mapped data holders for home privacy settings: HomePrivacyModel wraps one Privacy object
 * under the "privacy" key, and Privacy holds the outgoing number, a caller ID blocking flag and a
 * nested AnonymousCallBlock. HomePrivacyNumbersModel is a separate holder for a phone number list
 * with its count and a flag, and each list entry is a PhoneNumber. No type here checks or converts
 * anything. Every field is a boxed type or a reference, so any key missing from the JSON leaves
 * that field null rather than false or zero.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomePrivacyModel {

    /**
     * Top-level JSON key; it stays null until it is set or until a payload containing "privacy" is
     * read.
     */
    @SerializedName("privacy")
    @Expose
    private Privacy privacy;


    public Privacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }


    /**
     * Nested JSON object for the anonymous-call block setting; it is static, so it can be created
     * without an enclosing HomePrivacyModel instance.
     */
    public static class AnonymousCallBlock{

        /**
         * Boxed Boolean that is null when the key is absent, so unboxing it directly in a
         * condition throws NullPointerException; compare with Boolean.TRUE instead.
         */
        @SerializedName("enabled")
        @Expose
        private Boolean enabled;

        /**
         * Free-form string; no set of allowed values is checked here.
         */
        @SerializedName("treatment")
        @Expose
        private String treatment;



        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public String getTreatment() {
            return treatment;
        }

        public void setTreatment(String treatment) {
            this.treatment = treatment;
        }
    }

    public static class Privacy {


        /**
         * Kept as a String, so any formatting of the number passes through unchanged.
         */
        @SerializedName("default_outgoing_number")
        @Expose
        private String defaultOutgoingNumber;

        @SerializedName("block_outgoing_caller_id")
        @Expose
        private Boolean blockOutgoingCallerId;


        /**
         * Maps the nested "anonymous_call_block" object; it is null when the payload omits it, so
         * check it before calling its getters.
         */
        @SerializedName("anonymous_call_block")
        @Expose
        private AnonymousCallBlock anonymousCallBlock;

        public Boolean getBlockOutgoingCallerId() {
            return blockOutgoingCallerId;
        }

        public void setBlockOutgoingCallerId(Boolean blockOutgoingCallerId) {
            this.blockOutgoingCallerId = blockOutgoingCallerId;
        }

        public String getDefaultOutgoingNumber() {
            return defaultOutgoingNumber;
        }

        public void setDefaultOutgoingNumber(String defaultOutgoingNumber) {
            this.defaultOutgoingNumber = defaultOutgoingNumber;
        }

        public AnonymousCallBlock getAnonymousCallBlock() {
            return anonymousCallBlock;
        }

        public void setAnonymousCallBlock(AnonymousCallBlock anonymousCallBlock) {
            this.anonymousCallBlock = anonymousCallBlock;
        }
    }

    /**
     * Static nested holder that the privacy field above never reaches; it is read or written as a
     * JSON object of its own, with enhanced_calling, vnum_count and phone_numbers at its top
     * level.
     */
    public static class HomePrivacyNumbersModel {
        @SerializedName("enhanced_calling")
        @Expose
        private Boolean enhancedCalling;
        /**
         * Taken from the JSON as given; nothing here keeps it equal to phoneNumbers.size().
         */
        @SerializedName("vnum_count")
        @Expose
        private Integer vnumCount;

        /**
         * Starts as an empty list, so a fresh instance can be iterated without a null check;
         * setPhoneNumbers can still replace it, including with null.
         */
        @SerializedName("phone_numbers")
        @Expose
        private List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

        public Boolean getEnhancedCalling() {
            return enhancedCalling;
        }

        public void setEnhancedCalling(Boolean enhancedCalling) {
            this.enhancedCalling = enhancedCalling;
        }

        public Integer getVnumCount() {
            return vnumCount;
        }

        public void setVnumCount(Integer vnumCount) {
            this.vnumCount = vnumCount;
        }

        /**
         * Returns the held list itself, not a copy, so changes the caller makes show up in this
         * model.
         */
        public List<PhoneNumber> getPhoneNumbers() {
            return phoneNumbers;
        }

        public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }

         /**
          * Non-static inner class, so creating one in code needs an enclosing instance, as in
          * outer.new PhoneNumber().
          */
         public class PhoneNumber{

             /**
              * Integer as sent; no range check is applied here.
              */
             @SerializedName("ring_pattern")
             @Expose
             private Integer ringPattern;
             @SerializedName("phone_number")
             @Expose
             private String phoneNumber;
             @SerializedName("sub_account_id")
             @Expose
             private String subAccountId;
             /**
              * Declared as Object, so Gson fills it with whatever JSON type arrives, for example a
              * String for a JSON string or a Double for a number; check the type before casting.
              */
             @SerializedName("sub_account_name")
             @Expose
             private Object subAccountName;
             @SerializedName("starcode")
             @Expose
             private String starcode;

             @SerializedName("caller_id_name")
             @Expose
             private String callerIdName;

             public String getStarcode() {
                 return starcode;
             }

             public void setStarcode(String starcode) {
                 this.starcode = starcode;
             }

             public Object getSubAccountName() {
                 return subAccountName;
             }

             public void setSubAccountName(Object subAccountName) {
                 this.subAccountName = subAccountName;
             }

             public Integer getRingPattern() {
                 return ringPattern;
             }

             public void setRingPattern(Integer ringPattern) {
                 this.ringPattern = ringPattern;
             }

             public String getPhoneNumber() {
                 return phoneNumber;
             }

             public void setPhoneNumber(String phoneNumber) {
                 this.phoneNumber = phoneNumber;
             }

             public String getSubAccountId() {
                 return subAccountId;
             }

             public void setSubAccountId(String subAccountId) {
                 this.subAccountId = subAccountId;
             }

             public String getCallerIdName() {
                 return callerIdName;
             }

             public void setCallerIdName(String callerIdName) {
                 this.callerIdName = callerIdName;
             }
         }
    }
}
