/*
 * Maps a JSON response that carries an access token and secret alongside customer and account
 * attributes. Every field passes unchanged through its getter and setter. Nothing is parsed, so
 * interval, cc_expired and service_level stay strings and cloud keeps whatever shape the JSON
 * gives it.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeAuthPhase2Model {

    @SerializedName("customer_pk")
    @Expose
    private String customerPk;
    /**
     * A String, although Gson accepts a JSON number here and stores its text, so 30 becomes "30";
     * callers must parse it themselves and handle null.
     */
    @SerializedName("interval")
    @Expose
    private String interval;
    /**
     * Untyped: a JSON object arrives as a map, an array as a list and a number as Double, so cast
     * only after checking.
     */
    @SerializedName("cloud")
    @Expose
    private Object cloud;
    @SerializedName("locale")
    @Expose
    private String locale;
    @SerializedName("access_secret")
    @Expose
    private String accessSecret;
    @SerializedName("cc_expired")
    @Expose
    private String ccExpired;
    @SerializedName("service_level")
    @Expose
    private String serviceLevel;
    
    @SerializedName("access_token")
    @Expose
    private String accessToken;

    /**
     * 
     * @return
     *     The customerPk
     */
    public String getCustomerPk() {
        return customerPk;
    }

    /**
     * 
     * @param customerPk
     *     The customer_pk
     */
    public void setCustomerPk(String customerPk) {
        this.customerPk = customerPk;
    }

    /**
     * 
     * @return
     *     The interval
     */
    public String getInterval() {
        return interval;
    }

    /**
     * 
     * @param interval
     *     The interval
     */
    public void setInterval(String interval) {
        this.interval = interval;
    }

    /**
     * 
     * @return
     *     The locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * 
     * @param locale
     *     The locale
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * 
     * @return
     *     The cloud
     */
    public Object getCloud() {
        return cloud;
    }

    /**
     * 
     * @param cloud
     *     The cloud
     */
    public void setCloud(Object cloud) {
        this.cloud = cloud;
    }

    /**
     * 
     * @return
     *     The accessSecret
     */
    public String getAccessSecret() {
        return accessSecret;
    }

    /**
     * 
     * @param accessSecret
     *     The access_secret
     */
    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    /**
     *
     * @return
     *     The ccExpired
     */
    public String getCcExpired() {
        return ccExpired;
    }

    /**
     *
     * @param ccExpired
     *     The cc_expired
     */
    public void setCcExpired(String ccExpired) {
        this.ccExpired = ccExpired;
    }
    /**
     *
     * @return
     *     The serviceLevel
     */
    public String getServiceLevel() {
        return serviceLevel;
    }

    /**
     *
     * @param serviceLevel
     *     The service_level
     */
    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
    /**
     *
     * @return
     *     The accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     *
     * @param accessToken
     *     The access_token
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
