/*
 * Gson binding for the folder list: each folder carries its name, its total message count and its
 * count of new messages.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for the voicemail folder list, with the message counts of each folder.
 */
public class HomeVoicemailFoldersModel {

    /**
     * Starts as an empty list, so a response without "folders" gives an empty list rather than
     * null; an explicit JSON null still replaces it with null.
     */
    @SerializedName("folders")
    @Expose
    private List<Folder> folders = new ArrayList<>();

    public List<Folder> getFolders() {
        return folders;
    }

    public void setFolders(List<Folder> folders) {
        this.folders = folders;
    }

    /**
     * The counts are primitives, so a missing key reads as 0.
     */
    public static class Folder {

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("messages")
        @Expose
        private int messages;

        /**
         * Kept apart from the total; nothing here checks that it does not exceed messages.
         */
        @SerializedName("new_messages")
        @Expose
        private int newMessages;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getMessages() {
            return messages;
        }

        public void setMessages(int messages) {
            this.messages = messages;
        }

        public int getNewMessages() {
            return newMessages;
        }

        public void setNewMessages(int newMessages) {
            this.newMessages = newMessages;
        }
    }
}
