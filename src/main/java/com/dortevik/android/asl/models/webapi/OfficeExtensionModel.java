/*
 * Groups the four sections of an office extension's settings (basic, voicemail, call forwarding
 * and advanced), each a separate Gson model, so one JSON object can be read or written as a whole.
 * Any section absent from the JSON stays null.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfficeExtensionModel {

    @Expose
    private OfficeBasicModel basic;

    @Expose
    private OfficeVoicemailModel voicemail;

    @SerializedName("call_forward")
    @Expose
    private OfficeCallForwardModel callForward;

    @Expose
    private OfficeAdvancedModel advanced;

    public OfficeBasicModel getBasic() {
        return basic;
    }

    public void setBasic(OfficeBasicModel basic) {
        this.basic = basic;
    }


    public OfficeVoicemailModel getVoicemail() {
        return voicemail;
    }

    public void setVoicemail(OfficeVoicemailModel voicemail) {
        this.voicemail = voicemail;
    }


    public OfficeCallForwardModel getCallForward() {
        return callForward;
    }

    public void setCallForward(OfficeCallForwardModel callForward) {
        this.callForward = callForward;
    }

    public OfficeAdvancedModel getAdvanced() {
        return advanced;
    }

    public void setAdvanced(OfficeAdvancedModel advanced) {
        this.advanced = advanced;
    }
}
