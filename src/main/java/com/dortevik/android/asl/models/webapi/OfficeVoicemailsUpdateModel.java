/*
 * Request body for updating voicemail messages: a list of VoicemailToUpdate entries under the JSON
 * key "messages". Each entry names a message by id and carries is_new and folder values as
 * strings.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class OfficeVoicemailsUpdateModel {

    public static class VoicemailToUpdate {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("is_new")
        @Expose
        private String isNew;
        @SerializedName("folder")
        @Expose(deserialize = false)
        private String folderName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIsNew() {
            return isNew;
        }

        public void setIsNew(String isNew) {
            this.isNew = isNew;
        }

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

    }

    /**
     * Starts empty, so entries can be added with getVoicemailsToUpdate().add(...) without first
     * calling the setter; the getter returns the live list.
     */
    @SerializedName("messages")
    @Expose
    private List<VoicemailToUpdate> voicemailsToUpdate = new ArrayList<>();

    public List<VoicemailToUpdate> getVoicemailsToUpdate() {
        return voicemailsToUpdate;
    }

    public void setVoicemailsToUpdate(List<VoicemailToUpdate> voicemailsToUpdate) {
        this.voicemailsToUpdate = voicemailsToUpdate;
    }

}
