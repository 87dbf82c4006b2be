/*
 * Parses a call-log response. The root holds a list of HomeCallLogModel entries under call_logs,
 * each describing one call by its numbers, type, duration, start time and remote name.
 * NewCallLogsModel is a separate shape with a has_records flag and a since string; no other class
 * here refers to it. The entries are plain holders, and nothing checks that type matches a
 * declared constant or converts start_time.
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomeCallLogsModel {

    @SerializedName("call_logs")
    @Expose
    private List<HomeCallLogModel> callLogs = new ArrayList<HomeCallLogModel>();

    public List<HomeCallLogModel> getCallLogs() {
        return callLogs;
    }

    public void setCallLogs(List<HomeCallLogModel> callLogs) {
        this.callLogs = callLogs;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing HomeCallLogsModel, as in
     * outer.new NewCallLogsModel().
     */
    public class NewCallLogsModel{

        @SerializedName("has_records")
        @Expose
        private boolean hasRecords;
        @Expose
        private String since;

        public boolean hasRecords() {
            return hasRecords;
        }
        public void setHasRecords(boolean hasRecords) {
            this.hasRecords = hasRecords;
        }
        public String getSince() {
            return since;
        }
        public void setSince(String since) {
            this.since = since;
        }

    }

    public static class HomeCallLogModel {

        /**
         * Strings the type field is expected to hold. getType() returns the raw value, so compare
         * it with equals against these constants; an unlisted or null type simply matches none of
         * them.
         */
        public static final String LOG_TYPE_INCOMING = "incoming";
        public static final String LOG_TYPE_OUTGOING = "outgoing";
        public static final String LOG_TYPE_MISSED = "missed";

        @SerializedName("duration")
        @Expose
        private Integer duration;
        @SerializedName("local_number")
        @Expose
        private String localNumber;
        @SerializedName("type")
        @Expose
        private String type;
        @SerializedName("remote_number")
        @Expose
        private String remoteNumber;
        @SerializedName("start_time")
        @Expose
        private String startTime;
        @SerializedName("remote_name")
        @Expose
        private String remoteName;

        /**
         *
         * @return
         *     The RemoteName
         */
        public String getRemoteName() {
            return remoteName;
        }

        /**
         *
         * @param remoteName
         *     The RemoteName
         */
        public void setRemoteName(String remoteName) {
            this.remoteName = remoteName;
        }

        /**
         * 
         * @return
         *     The duration
         */
        public Integer getDuration() {
            return duration;
        }

        /**
         * 
         * @param duration
         *     The duration
         */
        public void setDuration(Integer duration) {
            this.duration = duration;
        }

        /**
         * 
         * @return
         *     The localNumber
         */
        public String getLocalNumber() {
            return localNumber;
        }

        /**
         * 
         * @param localNumber
         *     The local_number
         */
        public void setLocalNumber(String localNumber) {
            this.localNumber = localNumber;
        }

        /**
         * 
         * @return
         *     The type
         */
        public String getType() {
            return type;
        }

        /**
         * 
         * @param type
         *     The type
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * 
         * @return
         *     The remoteNumber
         */
        public String getRemoteNumber() {
            return remoteNumber;
        }

        /**
         * 
         * @param remoteNumber
         *     The remote_number
         */
        public void setRemoteNumber(String remoteNumber) {
            this.remoteNumber = remoteNumber;
        }

        /**
         * 
         * @return
         *     The startTime
         */
        public String getStartTime() {
            return startTime;
        }

        /**
         * 
         * @param startTime
         *     The start_time
         */
        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

    }

}
