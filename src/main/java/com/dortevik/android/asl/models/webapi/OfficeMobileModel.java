/*
 * Wraps one OfficeDeviceModel under the JSON key "device"; the Java field name differs, so the
 * @SerializedName mapping is what ties the two together.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class OfficeMobileModel {
    @SerializedName("device")
    @Expose
    private OfficeDeviceModel officeDeviceModel;

    public OfficeDeviceModel getOfficeDeviceModel() {
        return officeDeviceModel;
    }

    public void setOfficeDeviceModel(OfficeDeviceModel officeDeviceModel) {
        this.officeDeviceModel = officeDeviceModel;
    }
}
