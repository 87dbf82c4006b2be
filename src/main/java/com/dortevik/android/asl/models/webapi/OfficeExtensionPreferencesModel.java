/*
 * Outer wrapper that nests an OfficeExtensionModel under the JSON key "extension", which comes
 * from the field name.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class OfficeExtensionPreferencesModel {
    @Expose
    private OfficeExtensionModel extension;

    public OfficeExtensionModel getExtension() {
        return extension;
    }

    public void setExtension(OfficeExtensionModel extension) {
        this.extension = extension;
    }

}
