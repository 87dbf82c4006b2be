/*
 * Shapes a JSON body that pairs an access token with an avatar image. The outer object holds the
 * token under access_token and an Avatar under avatar, and Avatar carries the image data plus a
 * file name and content type. Avatar is a static nested class, so it can be built on its own and
 * attached with setAvatar.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeAvatarModel {

    @SerializedName("access_token")
    @Expose
    private String mAccessToken;
    @SerializedName("avatar")
    @Expose
    private Avatar mAvatar;

    /**
     * 
     * @return
     *     The AccessToken
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * 
     * @param accessToken
     *     The AccessToken
     */
    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * 
     * @return
     *     The Avatar
     */
    public Avatar getAvatar() {
        return mAvatar;
    }

    /**
     * 
     * @param avatar
     *     The Avatar
     */
    public void setAvatar(Avatar avatar) {
        this.mAvatar = avatar;
    }


    /**
     * Gson creates this class through its no-argument constructor, so the field defaults below
     * also apply to parsed JSON that omits those keys.
     */
    public static class Avatar {

        /**
         * Image content as a string; nothing here encodes or checks it. When it is null, Gson
         * leaves the data key out of the output unless serializeNulls is enabled.
         */
        @SerializedName("data")
        @Expose
        private String mData;

        @SerializedName("filename")
        @Expose
        private String mFileName = "avatar.jpg";

        @SerializedName("content_type")
        @Expose
        private String mContentType = "image/jpg";

        /**
         *
         * @return
         *     The Data
         */
        public String getData() {
            return mData;
        }

        /**
         *
         * @param data
         *     The Data
         */
        public void setData(String data) {
            this.mData = data;
        }

        /**
         *
         * @return
         *     The FileName
         */
        public String getFileName() {
            return mFileName;
        }

        /**
         *
         * @param fileName
         *     The FileName
         */
        public void setFileName(String fileName) {
            this.mFileName = fileName;
        }

        /**
         *
         * @return
         *     The ContentType
         */
        public String getContentType() {
            return mContentType;
        }

        /**
         *
         * @param contentType
         *     The ContentType
         */
        public void setContentType(String contentType) {
            this.mContentType = contentType;
        }
    }


}
