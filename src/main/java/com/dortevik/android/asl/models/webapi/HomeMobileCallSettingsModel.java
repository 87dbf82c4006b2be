/*
 * Maps mobile call settings that are read from and sent to the server. The root holds a status
 * code and one nested settings object with enable flags for inbound, outbound and overall use, two
 * terms-accepted flags and two hash strings. status, hash_a and hash_b are marked
 * @Expose(serialize = false), so an Expose-only Gson reads them from responses but never writes
 * them back; the flags are both read and written. All flags are Boolean wrappers that stay null
 * when their keys are absent.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeMobileCallSettingsModel {

    @SerializedName("status")
    @Expose(serialize = false)
    private Integer status;
    @SerializedName("ooma_mobile")
    @Expose
    private HomeOomaMobile oomaMobile;

    /**
     *
     * @return
     *     The status
     */
    public Integer getStatus() {
        return status;
    }

    /**
     *
     * @param status
     *     The status
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     *
     * @return
     *     The oomaMobile
     */
    public HomeOomaMobile getOomaMobile() {
        return oomaMobile;
    }

    /**
     *
     * @param oomaMobile
     *     The ooma_mobile
     */
    public void setOomaMobile(HomeOomaMobile oomaMobile) {
        this.oomaMobile = oomaMobile;
    }

    /**
     * Static nested class, so it can be created with new, filled through its setters and attached
     * to the root before serializing.
     */
    public static class HomeOomaMobile {

        @SerializedName("hash_b")
        @Expose(serialize = false)
        private String hashB;
        @SerializedName("outbound_tc_accepted")
        @Expose
        private Boolean outboundTcAccepted;
        @SerializedName("inbound_tc_accepted")
        @Expose
        private Boolean inboundTcAccepted;
        @SerializedName("inbound_enabled")
        @Expose
        private Boolean inboundEnabled;
        @SerializedName("enabled")
        @Expose
        private Boolean enabled;
        @SerializedName("outbound_enabled")
        @Expose
        private Boolean outboundEnabled;
        @SerializedName("hash_a")
        @Expose(serialize = false)
        private String hashA;


        /**
         *
         * @return
         *     The inboundEnabled
         */
        public Boolean getInboundEnabled() {
            return inboundEnabled;
        }

        /**
         *
         * @param inboundEnabled
         *     The inbound_enabled
         */
        public void setInboundEnabled(Boolean inboundEnabled) {
            this.inboundEnabled = inboundEnabled;
        }

        /**
         *
         * @return
         *     The Enabled
         */
        public Boolean getEnabled() {
            return enabled;
        }

        /**
         *
         * @param enabled
         *     The enabled
         */
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }


        /**
         *
         * @return
         *     The outboundTcAccepted
         */
        public Boolean getOutboundTcAccepted() {
            return outboundTcAccepted;
        }

        /**
         *
         * @param outboundTcAccepted
         *     The outbound_tc_accepted
         */
        public void setOutboundTcAccepted(Boolean outboundTcAccepted) {
            this.outboundTcAccepted = outboundTcAccepted;
        }

        /**
         *
         * @return
         *     The hashA
         */
        public String getHashA() {
            return hashA;
        }

        /**
         *
         * @param hashA
         *     The hash_a
         */
        public void setHashA(String hashA) {
            this.hashA = hashA;
        }
        /**
         *
         * @return
         *     The hashB
         */
        public String getHashB() {
            return hashB;
        }

        /**
         *
         * @param hashB
         *     The hash_b
         */
        public void setHashB(String hashB) {
            this.hashB = hashB;
        }

        /**
         *
         * @return
         *     The outboundEnabled
         */
        public Boolean getOutboundEnabled() { return outboundEnabled;}

        /**
         *
         * @param outboundEnabled
         *     The outbound_enabled
         */
        public void setOutboundEnabled(Boolean outboundEnabled) {
            // Stored as given; a null value is left out of the JSON unless serializeNulls is
            // enabled.
            this.outboundEnabled = outboundEnabled;
        }


        /**
         *
         * @return
         *     The inboundTcAccepted
         */
        public Boolean getInboundTcAccepted() {
            return inboundTcAccepted;
        }

        /**
         *
         * @param inboundTcAccepted
         *     The inbound_tc_accepted
         */
        public void setInboundTcAccepted(Boolean inboundTcAccepted) {
            // Stored as given; null makes Gson omit inbound_tc_accepted from output by default.
            this.inboundTcAccepted = inboundTcAccepted;
        }
    }
}
