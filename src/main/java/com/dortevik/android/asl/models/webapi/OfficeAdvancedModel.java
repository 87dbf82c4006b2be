/*
 * Single-field Gson holder for the advanced section of an office extension, carrying the outgoing
 * caller ID string under "outgoing_caller_id" unchanged.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class OfficeAdvancedModel {
    @SerializedName("outgoing_caller_id")
    @Expose
    private String outgoingCallerId;

    public String getOutgoingCallerId() {
        return outgoingCallerId;
    }

    public void setOutgoingCallerId(String outgoingCallerId) {
        this.outgoingCallerId = outgoingCallerId;
    }

}
