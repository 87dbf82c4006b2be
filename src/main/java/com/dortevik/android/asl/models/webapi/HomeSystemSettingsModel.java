/*
 * Gson-mapped holder for system settings under the "system" key. The outer model holds one System
 * object, which carries the time zone, 10-digit dialing and call waiting values as strings, plus a
 * nested PremierFax object. All values are kept as received with no parsing, and the fax enabled
 * flag is a string, not a boolean.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeSystemSettingsModel {

    @SerializedName("system")
    @Expose
    private System system;


    public System getSystem() {
        return system;
    }

    public void setSystem(System system) {
        this.system = system;
    }

    /**
     * Inside this class the unqualified name System means this nested class, so java.lang.System
     * must be written out in full here.
     */
    public static class System{
        @SerializedName("time_zone")
        @Expose
        private String timeZone;

        @SerializedName("premier_fax")
        @Expose
        private PremierFax premierFax;

        /**
         * Java names cannot start with a digit, so the key "10_digit_dialing" maps onto
         * _10DigitDialing, and its accessors are get10DigitDialing and set10DigitDialing.
         */
        @SerializedName("10_digit_dialing")
        @Expose
        private String _10DigitDialing;

        @SerializedName("call_waiting_indication")
        @Expose
        private String callWaitingIndication;



        public String get10DigitDialing() {
            return _10DigitDialing;
        }

        public void set10DigitDialing(String _10DigitDialing) {
            this._10DigitDialing = _10DigitDialing;
        }

        public PremierFax getPremierFax() {
            return premierFax;
        }

        public void setPremierFax(PremierFax premierFax) {
            this.premierFax = premierFax;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public String getCallWaitingIndication() {
            return callWaitingIndication;
        }

        public void setCallWaitingIndication(String callWaitingIndication) {
            this.callWaitingIndication = callWaitingIndication;
        }
    }


    /**
     * Non-static inner class, unlike System, so building one in code needs an enclosing
     * HomeSystemSettingsModel instance.
     */
    public class PremierFax{
        @SerializedName("enabled")
        @Expose
        private String enabled;

        @SerializedName("redundancy")
        @Expose
        private Integer redundancy;

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public Integer getRedundancy() {
            return redundancy;
        }

        public void setRedundancy(Integer redundancy) {
            this.redundancy = redundancy;
        }
    }

}
