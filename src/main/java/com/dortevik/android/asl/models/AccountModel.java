/*
 * Holds one account's settings as plain fields, each tagged with a @Mapping name, with ID flagged
 * as the identifier. Transport, media, HD state and calling mode are kept as raw ints and turned
 * into their enums only in the getters through each enum's fromInteger, while the setters store
 * the enum's getValue. The model reports the SQLite storage type and the fixed namespace
 * "accounts". equals and hashCode cover the same set of fields, so equal accounts always share a
 * hash.
 */
package com.dortevik.android.asl.models;

import android.text.TextUtils;

public class AccountModel implements ModelInterface {

    /**
     * New models carry this id of -1 until setId is called.
     */
    public static final int INVALID_ACCOUNT_ID = -1;
    @Mapping(name = "ID", id = true)
    private int id = INVALID_ACCOUNT_ID;

    @Mapping(name = "DISPLAY_NAME")
    private String displayName = "";

    @Mapping(name = "ACTIVE")
    private boolean active = false;

    /**
     * Defaults to AUTO, stored as 0.
     */
    @Mapping(name = "TRANSPORT")
    private int transport = TRANSPORT.AUTO.getValue();

    /**
     * 0 matches no MEDIA constant, so getMedia returns null until setMedia is called.
     */
    @Mapping(name = "MEDIA")
    private int media = 0;

    @Mapping(name = "LOGIN")
    private String login = "";

    @Mapping(name = "PASSWORD")
    private String password = "";

    @Mapping(name = "HOST")
    private String host = "";

    @Mapping(name = "PORT")
    private int port = 0;

    @Mapping(name = "OOMA_URL")
    private String oomaUrl = "";

    /**
     * Defaults to ENABLED, stored as 1.
     */
    @Mapping(name = "USE_HD")
    private int hdState = HDState.ENABLED.getValue();

    @Mapping(name = "IS_OUTBOUND_ACCEPTED")
    private boolean isOutboundAccepted = false;

    @Mapping(name = "IS_INBOUND_ACCEPTED")
    private boolean isInboundAccepted = false;

    @Mapping(name = "IS_911_ACCEPTED")
    private boolean is911Accepted = false;

    /**
     * Defaults to DISABLED, stored as 3.
     */
    @Mapping(name = "CALLING_MODE")
    private int callMode = CallMode.DISABLED.getValue();

    /**
     * Starts as "Basic"; isPremier then returns false.
     */
    @Mapping(name = "LEVEL")
    private String level = BASIC_LEVEL;

    @Mapping(name = "EXTENSION")
    private String extension = "";

    /**
     * Lists of potential Values used in Tables for different Account properties
     */
    public enum TRANSPORT {
        AUTO(0),
        UDP(1),
        TCP(2),
        TLS(3);

        private final int value;

        TRANSPORT(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value outside 0 to 3, such as 7, gives null.
         */
        public static TRANSPORT fromInteger(int x) {
            switch (x) {
                case 0:
                    return AUTO;
                case 1:
                    return UDP;
                case 2:
                    return TCP;
                case 3:
                    return TLS;
            }
            return null;
        }
    }

    /**
     * Values start at 1, so the int 0 has no constant here.
     */
    public enum MEDIA {
        RTP(1),
        SRTP(2),
        ZRTP(3);

        private final int value;

        MEDIA(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Any value outside 1 to 3, including 0, gives null.
         */
        public static MEDIA fromInteger(int x) {
            switch(x) {
                case 1:
                    return RTP;
                case 2:
                    return SRTP;
                case 3:
                    return ZRTP;
            }
            return null;
        }
    }

    public enum HDState {
        DISABLED(0),
        ENABLED(1),
        WIFI_ONLY(2);

        private final int value;

        HDState(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Any value outside 0 to 2 gives null.
         */
        public static HDState fromInteger(int x) {
            switch(x) {
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
                case 2:
                    return WIFI_ONLY;
            }
            return null;
        }
    }

    public enum CallMode {
        OUTBOUND(0),
        INBOUND(1),
        INBOUND_AND_OUTBOUND(2),
        DISABLED(3);

        private final int value;

        CallMode(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Unlike the other lookups, an unknown value falls back to DISABLED, so getCallingMode
         * never returns null.
         */
        public static CallMode fromInteger(int x) {
            switch(x) {
                case 0:
                    return OUTBOUND;
                case 1:
                    return INBOUND;
                case 2:
                    return INBOUND_AND_OUTBOUND;
                case 3:
                    return DISABLED;
            }
            return DISABLED;
        }
    }

    public static final String CORE_LEVEL = "Core";
    public static final String BASIC_LEVEL = "Basic";
    public static final String PREMIER_LEVEL = "Premier";

    /**
     * In ModelStorageSQLite the namespace "accounts" would map to the table modelstorageaccounts.
     */
    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "accounts";
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Null when the stored int is outside 0 to 3.
     */
    public TRANSPORT getTransport() {
        return TRANSPORT.fromInteger(transport);
    }

    /**
     * The enum setters read getValue, so passing null throws NullPointerException.
     */
    public void setTransport(TRANSPORT transport) {
        this.transport = transport.getValue();
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Null while media still holds its default of 0.
     */
    public MEDIA getMedia() {
        return MEDIA.fromInteger(media);
    }

    public void setMedia(MEDIA media) { this.media = media.getValue(); }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getOomaUrl() {
        return oomaUrl;
    }

    public void setOomaUrl(String oomaUrl) {
        this.oomaUrl = oomaUrl;
    }

    public HDState getUseHdState() { return HDState.fromInteger(hdState); }

    public void setUseHdState(HDState hdState) { this.hdState = hdState.getValue(); }

    public boolean isOutboundAccepted() { return isOutboundAccepted; }

    public void setOutboundAccepted(boolean outboundAccepted) {
        isOutboundAccepted = outboundAccepted;
    }

    public boolean isInboundAccepted() {
        return isInboundAccepted;
    }

    public void setInboundAccepted(boolean inboundAccepted) {
        isInboundAccepted = inboundAccepted;
    }

    public boolean is911Accepted() {
        return is911Accepted;
    }

    public void set911Accepted(boolean is911Accepted) {
        this.is911Accepted = is911Accepted;
    }

    public CallMode getCallingMode() {
        return CallMode.fromInteger(callMode);
    }

    public void setCallingMode(CallMode callMode) {
        this.callMode = callMode.getValue();
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    // Case-insensitive substring match against the premier level name
    public boolean isPremier() {
        // A null level throws here; for example "Premier Plus" gives true and "Basic" gives false.
        return level.toLowerCase().contains(PREMIER_LEVEL.toLowerCase());
    }

    /**
     * Only objects of exactly this class can be equal, since getClass is compared rather than
     * instanceof; strings are compared with TextUtils.equals, which treats two nulls as equal.
     */
    @Override
    public boolean equals(Object accountObject) {
        boolean result = false;
        if (accountObject != null) {
            if (accountObject == this) result = true;
            else if  ((getClass() == accountObject.getClass())) {
                AccountModel account = (AccountModel) accountObject;
                // Every persisted field takes part except extension, so two accounts that differ
                // only in extension compare equal.
                result = ((id == account.id) && (TextUtils.equals(displayName, account.displayName)) && (active == account.active)
                        && (transport == account.transport) && (media == account.media)
                        && (TextUtils.equals(login, account.login)) && (TextUtils.equals(password, account.password))
                        && (TextUtils.equals(host, account.host)) && TextUtils.equals(oomaUrl, account.oomaUrl)
                        && (hdState == account.hdState) && (isOutboundAccepted == account.isOutboundAccepted)
                        && (isInboundAccepted == account.isInboundAccepted) && (is911Accepted == account.is911Accepted)
                        && (callMode == account.callMode) && (TextUtils.equals(level, account.level))
                        && (port == account.port)
                );
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals, extension left out, multiplying by 31 at each step;
        // strings add 0 when null and booleans add 1 or 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + (active ? 1 : 0);
        result = prime * result + (transport);
        result = prime * result + (media);
        result = prime * result + ((login == null) ? 0 : login.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + ((oomaUrl == null) ? 0 : oomaUrl.hashCode());
        result = prime * result + port;
        result = prime * result + hdState;
        result = prime * result + (isOutboundAccepted ? 1 : 0);
        result = prime * result + (isInboundAccepted ? 1 : 0);
        result = prime * result + (is911Accepted ? 1 : 0);
        result = prime * result + callMode;
        result = prime * result + ((level == null) ? 0 : level.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Object.toString ends in the hex of hashCode, which this class overrides, so that part
        // changes whenever any hashed field changes; id, login and the URL follow it.
        return super.toString() + "; " + id + ":" + login + ":" +oomaUrl;
    }
}
