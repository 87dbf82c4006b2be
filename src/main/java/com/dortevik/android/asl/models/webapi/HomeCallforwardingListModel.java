/*
 * Carries the call-forwarding list both from and to the server. The root holds a hub_device flag
 * and a list of HomeCallforwardingModel entries, and each entry holds a did string, ring flags, an
 * external number, a mode and a state string. Fields marked @Expose(serialize = false) are filled
 * when JSON is read. With a Gson built by excludeFieldsWithoutExposeAnnotation they are dropped
 * when the object is written, so sending an edited copy back omits hub_device and ring_netoutage.
 * All other fields are both read and written.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomeCallforwardingListModel {


    @SerializedName("hub_device")
    @Expose(serialize = false)
    private Boolean hubDevice;

    @SerializedName("call_forwarding")
    @Expose
    private List<HomeCallforwardingModel> callForwarding = new ArrayList<>();


    /**
     * @return The hubDevice
     */
    public Boolean getHubDevice() {
        return hubDevice;
    }

    /**
     * @param hubDevice The hubDevice
     */
    public void setHubDevice(Boolean hubDevice) {
        this.hubDevice = hubDevice;
    }

    /**
     * 
     * @return
     *     The callForwarding
     */
    public List<HomeCallforwardingModel> getCallForwarding() {
        return callForwarding;
    }

    /**
     * 
     * @param callForwarding
     *     The call_forwarding
     */
    public void setCallForwarding(List<HomeCallforwardingModel> callForwarding) {
        this.callForwarding = callForwarding;
    }

    /**
     * Static nested class, so entries can be built with new, filled through setters and added to
     * the root's list.
     */
    public static class HomeCallforwardingModel{

        @SerializedName("external_number")
        @Expose
        private String externalNumber;
        @SerializedName("ring_external")
        @Expose
        private Boolean ringExternal;
        @SerializedName("external_prompt")
        @Expose
        private Boolean externalPrompt;
        @SerializedName("ring_app")
        @Expose
        private Boolean ringApp;
        @SerializedName("ring_local")
        @Expose
        private Boolean ringLocal;
        @SerializedName("did")
        @Expose
        private String did;
        @SerializedName("ring_netoutage")
        @Expose(serialize = false)
        private Boolean ringNetoutage;
        @SerializedName("mode")
        @Expose
        private String mode;
        @SerializedName("nest_follow_me_state")
        @Expose
        private String nestState;

        /**
         * 
         * @return
         *     The externalNumber
         */
        public String getExternalNumber() {
            return externalNumber;
        }

        /**
         * 
         * @param externalNumber
         *     The external_number
         */
        public void setExternalNumber(String externalNumber) {
            this.externalNumber = externalNumber;
        }

        /**
         * 
         * @return
         *     The ringExternal
         */
        public Boolean getRingExternal() {
            return ringExternal;
        }

        /**
         * 
         * @param ringExternal
         *     The ring_external
         */
        public void setRingExternal(Boolean ringExternal) {
            this.ringExternal = ringExternal;
        }

        /**
         * 
         * @return
         *     The externalPrompt
         */
        public Boolean getExternalPrompt() {
            return externalPrompt;
        }

        /**
         * 
         * @param externalPrompt
         *     The external_prompt
         */
        public void setExternalPrompt(Boolean externalPrompt) {
            this.externalPrompt = externalPrompt;
        }

        /**
         * 
         * @return
         *     The ringApp
         */
        public Boolean getRingApp() {
            return ringApp;
        }

        /**
         * 
         * @param ringApp
         *     The ring_app
         */
        public void setRingApp(Boolean ringApp) {
            this.ringApp = ringApp;
        }

        /**
         * 
         * @return
         *     The ringLocal
         */
        public Boolean getRingLocal() {
            return ringLocal;
        }

        /**
         * 
         * @param ringLocal
         *     The ring_local
         */
        public void setRingLocal(Boolean ringLocal) {
            this.ringLocal = ringLocal;
        }

        /**
         * 
         * @return
         *     The did
         */
        public String getDid() {
            return did;
        }

        /**
         * 
         * @param did
         *     The did
         */
        public void setDid(String did) {
            this.did = did;
        }

        /**
         * 
         * @return
         *     The ringNetoutage
         */
        public Boolean getRingNetoutage() {
            return ringNetoutage;
        }

        /**
         * 
         * @param ringNetoutage
         *     The ring_netoutage
         */
        public void setRingNetoutage(Boolean ringNetoutage) {
            this.ringNetoutage = ringNetoutage;
        }

        /**
         *
         * @return
         *     The mode
         */
        public String getMode() {
            return mode;
        }

        /**
         *
         * @param mode
         *     The mode
         */
        public void setMode(String mode) {
            this.mode = mode;
        }

        /**
         *
         * @return
         *     The nestState
         */
        public String getNestState() {
            return nestState;
        }

        /**
         *
         * @param nestState
         *     The nest_follow_me_state
         */
        public void setNestState(String nestState) {
            this.nestState = nestState;
        }

    }

}
