/*
 * Gson-mapped app configuration response: a numeric status plus a Configs object that holds a
 * store link, alert text, the API base address and a voicemail polling frequency.
 * getNormalizedApiUrl is the only method that computes anything, and it builds the versioned API
 * base from apiUrl.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class WebConfigModel {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("configs")
    @Expose
    private Configs configs;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Configs getConfigs() {
        return configs;
    }

    public void setConfigs(Configs configs) {
        this.configs = configs;
    }


    public static class Configs {

        @SerializedName("app_store_url")
        @Expose
        private String appStoreUrl;
        @SerializedName("alert_text")
        @Expose
        private String alertText;
        @SerializedName("api_url")
        @Expose
        private String apiUrl;
        /**
         * Integer as received; no unit or range is applied here.
         */
        @SerializedName("vm_polling_frequency")
        @Expose
        private Integer vmPollingFrequency;

        public String getAppStoreUrl() {
            return appStoreUrl;
        }

        public void setAppStoreUrl(String appStoreUrl) {
            this.appStoreUrl = appStoreUrl;
        }

        public String getAlertText() {
            return alertText;
        }

        public void setAlertText(String alertText) {
            this.alertText = alertText;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        public Integer getVmPollingFrequency() {
            return vmPollingFrequency;
        }

        public void setVmPollingFrequency(Integer vmPollingFrequency) {
            this.vmPollingFrequency = vmPollingFrequency;
        }

        /**
         * Appends "/v1/" to apiUrl as stored, without trimming: "X" gives "X/v1/", "X/" gives
         * "X//v1/", and a null apiUrl gives "null/v1/" through string concatenation.
         */
        public String getNormalizedApiUrl() {
            return apiUrl + "/v1/";
        }
    }

}
