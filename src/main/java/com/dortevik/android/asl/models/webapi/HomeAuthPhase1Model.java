/*
 * Holds the two strings read from the request_token and request_secret JSON keys. The getters and
 * setters only store and return them with no checks, and either is null when its key is missing.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeAuthPhase1Model {

    @SerializedName("request_secret")
    @Expose
    private String requestSecret;
    @SerializedName("request_token")
    @Expose
    private String requestToken;

    /**
     * 
     * @return
     *     The requestSecret
     */
    public String getRequestSecret() {
        return requestSecret;
    }

    /**
     * 
     * @param requestSecret
     *     The request_secret
     */
    public void setRequestSecret(String requestSecret) {
        this.requestSecret = requestSecret;
    }

    /**
     * 
     * @return
     *     The requestToken
     */
    public String getRequestToken() {
        return requestToken;
    }

    /**
     * 
     * @param requestToken
     *     The request_token
     */
    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }
}
