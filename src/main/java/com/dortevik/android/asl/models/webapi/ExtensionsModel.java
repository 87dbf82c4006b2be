/*
 * Gson binding for an object whose "extensions" array holds entries, each with an "extension"
 * string and a "name" string; every field is marked @Expose, so Gson keeps it even when set to
 * skip unexposed fields.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the office extension list.
 */
@SuppressWarnings("unused")
public class ExtensionsModel {

    @SerializedName("extensions")
    @Expose
    private List<Extension> extensions;

    /**
     * Null when the JSON has no "extensions" key, since the field has no default list.
     */
    public List<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }

    /**
     * One list entry; either field stays null when its key is absent.
     */
    public static class Extension {

        @SerializedName("extension")
        @Expose
        private String extension;

        @SerializedName("name")
        @Expose
        private String name;

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
