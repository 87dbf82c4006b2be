/*
 * Builds a request that lists messages to move. Each HomeMessageToUpdate names a message id, the
 * folder it is in and the folder it should go to, and the root wraps the entries under messages.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomeMessagesListToUpdateModel {

    @SerializedName("messages")
    @Expose
    private List<HomeMessageToUpdate> messages = new ArrayList<HomeMessageToUpdate>();

    /**
     *
     * @return
     * The messages
     */
    public List<HomeMessageToUpdate> getMessages() {
        return messages;
    }

    /**
     *
     * @param messages
     * The messages
     */
    public void setMessages(List<HomeMessageToUpdate> messages) {
        this.messages = messages;
    }


    /**
     * Static nested class, so entries can be created with new without an enclosing instance.
     */
    public static class HomeMessageToUpdate {

        @SerializedName("folder")
        @Expose
        private String folder;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("new_folder")
        @Expose
        private String newFolder;

        /**
         *
         * @return
         * The folder
         */
        public String getFolder() {
            return folder;
        }

        /**
         *
         * @param folder
         * The folder
         */
        public void setFolder(String folder) {
            this.folder = folder;
        }

        /**
         *
         * @return
         * The id
         */
        public String getId() {
            return id;
        }

        /**
         *
         * @param id
         * The id
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         *
         * @return
         * The newFolder
         */
        public String getNewFolder() {
            return newFolder;
        }

        /**
         *
         * @param newFolder
         * The new_folder
         */
        public void setNewFolder(String newFolder) {
            this.newFolder = newFolder;
        }

    }

}
