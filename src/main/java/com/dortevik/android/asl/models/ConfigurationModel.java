/*
 * Holds network, codec and protocol settings as one flat object: per-network audio codec lists,
 * video codecs, switches for UDP, TCP, TLS and IPv6, STUN, ICE and TURN options, SDP and header
 * options, keep-alive intervals, and per-network in and out flags. Through ModelInterface it
 * reports SHARED_PREFERENCES storage under the namespace "configuration". Each instance field
 * carries an @Mapping name, with ID marked as the id. Apart from the two ModelInterface methods
 * and one static helper, every method is a plain getter or setter, and fields keep Java defaults
 * (false, 0 or null) until set.
 */
package com.dortevik.android.asl.models;

public class ConfigurationModel implements ModelInterface {

    /**
     * Namespace of the current model.
     */
    private static final String CONFIGURATION_NAMESPCAE = "configuration";

    /**
     * Nothing here gives the id a default, so it is 0 until setId is called.
     */
    @Mapping(id = true, name = "ID")
    private int id;

    @Mapping(name = "USE_COMPACT_SDP")
    private boolean useCompactSDP;

    @Mapping(name = "USE_COMPACT_HEADERS")
    private boolean useCompactHeaders;

    @Mapping(name = "USE_BT_IN_SDP")
    private boolean addBandwidthTiasInSDP;

    @Mapping(name = "USE_NO_UPDATE")
    private boolean useNoUpdate;

    @Mapping(name = "DISABLE_RPORT")
    private boolean disableRPort;

    /**
     * Two setters write this field, setUserNoiseSupressor and setUseNoiseSuppressor, while
     * isUseNoiseSuppressor reads it; whichever setter runs last decides the value.
     */
    @Mapping(name = "USE_NOISE_SUPPRESSOR")
    private boolean useNoiseSuppressor;

    /**
     * The codec arrays are null until set. Their getters return, and their setters store, the
     * array reference itself, so a caller that edits a returned array also changes this model.
     */
    @Mapping(name = "VIDEO_CODECS")
    private String[] videoCodecs;

    /**
     * Both keep-alive intervals default to 0; the class stores any int without checking range or
     * sign.
     */
    @Mapping(name = "TCP_KEEP_ALIVE")
    private int tcpKeepAliveInterval;

    @Mapping(name = "TLS_KEEP_ALIVE")
    private int tlsKeepAliveInterval;

    /**
     * enableTLS is separate from tlsKeepAliveInterval; setting an interval does not turn TLS on in
     * this model.
     */
    @Mapping(name = "ENABLE_TLS")
    private boolean enableTLS;

    @Mapping(name = "ENABLE_STUN")
    private boolean enableSTUN;

    /**
     * Stored independently of enableSTUN; the class does not tie the server string to the flag, so
     * it may be null while STUN is enabled.
     */
    @Mapping(name = "STUN_SERVER")
    private String stunServer;

    /**
     * Default 0; any int is stored without being checked.
     */
    @Mapping(name = "SND_CLOCK_RATE")
    private int soundClockRate;

    /**
     * One codec list per network kind (WiFi, 3G, GPRS, EDGE, LTE and other), plus the disabled, Wb
     * and Nb lists below. Each list is held on its own, so a codec may appear in several at once.
     */
    @Mapping(name = "AUDIO_CODECS_WIFI")
    private String[] audioCodecsWiFi;

    @Mapping(name = "AUDIO_CODECS_3G")
    private String[] audioCodecs3G;

    @Mapping(name = "AUDIO_CODECS_GPRS")
    private String[] audioCodecsGPRS;

    @Mapping(name = "AUDIO_CODECS_EDGE")
    private String[] audioCodecsEDGE;

    @Mapping(name = "AUDIO_CODECS_LTE")
    private String[] audioCodecsLTE;

    @Mapping(name = "AUDIO_CODECS_OTHER")
    private String[] audioCodecsOther;

    @Mapping(name = "DISABLED_AUDIO_CODECS")
    private String[] disabledAudioCodecs;

    @Mapping(name = "AUDIO_CODECS_WB")
    private String[] audioCodecsWb;

    @Mapping(name = "AUDIO_CODECS_NB")
    private String[] audioCodecsNb;

    /**
     * Separate in and out flags for 3G, GPRS, EDGE and WiFi, with the WiFi pair further down. Each
     * flag is read and written on its own, with no coupling between the two in a pair.
     */
    @Mapping(name = "USE_3G_IN")
    private boolean use3GIn;

    @Mapping(name = "USE_3G_OUT")
    private boolean use3GOut;

    @Mapping(name = "USE_GPRS_IN")
    private boolean useGPRSIn;

    @Mapping(name = "USE_GPRS_OUT")
    private boolean useGPRSOut;

    @Mapping(name = "USE_EDGE_IN")
    private boolean useEDGEIn;

    @Mapping(name = "USE_EDGE_OUT")
    private boolean useEDGEOut;

    @Mapping(name = "ENABLE_UDP")
    private boolean enableUDP;

    @Mapping(name = "USERAGENT")
    private String userAgent;

    /**
     * useVideo is separate from the videoCodecs array; turning video off here does not clear that
     * list.
     */
    @Mapping(name = "USE_VIDEO")
    private boolean useVideo;

    /**
     * disableTCPSwitch and enableTCP are independent booleans stored as given, so both can be true
     * at once.
     */
    @Mapping(name = "DISABLE_TCP_SWITCH")
    private boolean disableTCPSwitch;

    @Mapping(name = "ENABLE_VAD")
    private boolean enableVAD;

    @Mapping(name = "HAS_IO_QUEUE")
    private boolean hasIOQueue;

    @Mapping(name = "ENABLE_TCP")
    private boolean enableTCP;

    @Mapping(name = "ENABLE_ECHO_CANCELLATION")
    private boolean enableEchoCancellation;

    @Mapping(name = "ENABLE_ICE")
    private boolean enableICE;

    @Mapping(name = "ENABLE_DNSSRV")
    private boolean enableDNSSRV;

    @Mapping(name = "USE_WIFI_IN")
    private boolean useWIFIIn;

    @Mapping(name = "USE_WIFI_OUT")
    private boolean useWIFIOut;

    @Mapping(name = "ENABLE_IPV6")
    private boolean enableIPv6;

    @Mapping(name = "ENABLE_TURN")
    private boolean enableTURN;


    /**
     * The field name itself begins with "set", which is why its accessors are
     * isSetAudioGenerateTone and setSetAudioGenerateTone.
     */
    @Mapping(name = "SET_AUDIO_GENERATE_TONE")
    private boolean setAudioGenerateTone;

    /**
     * Plain int with default 0; the class puts no limit on it.
     */
    @Mapping(name = "ILBC_FPP")
    private int iLBCfpp;

    /**
     * Unlike CallLogItemModel, which reports SQLITE_DB, this model reports SHARED_PREFERENCES
     * storage.
     */
    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SHARED_PREFERENCES;
    }

    @Override
    public String getNamespace() {
        return CONFIGURATION_NAMESPCAE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUseCompactSDP() {
        return useCompactSDP;
    }

    public void setUseCompactSDP(boolean useCompactSDP) {
        this.useCompactSDP = useCompactSDP;
    }

    public boolean isUseCompactHeaders() {
        return useCompactHeaders;
    }

    public void setUseCompactHeaders(boolean useCompactHeaders) {
        this.useCompactHeaders = useCompactHeaders;
    }

    public boolean isAddBandwidthTiasInSDP() {
        return addBandwidthTiasInSDP;
    }

    public void setAddBandwidthTiasInSDP(boolean addBandwidthTiasInSDP) {
        this.addBandwidthTiasInSDP = addBandwidthTiasInSDP;
    }

    public boolean isUseNoUpdate() {
        return useNoUpdate;
    }

    public void setUseNoUpdate(boolean useNoUpdate) {
        this.useNoUpdate = useNoUpdate;
    }

    public boolean isDisableRPort() {
        return disableRPort;
    }

    public void setDisableRPort(boolean disableRPort) {
        this.disableRPort = disableRPort;
    }

    public boolean isUseNoiseSuppressor() {
        return useNoiseSuppressor;
    }

    /**
     * Writes useNoiseSuppressor, just as setUseNoiseSuppressor further down does; the two have the
     * same effect.
     */
    public void setUserNoiseSupressor(boolean userNoiseSuppressor) {
        this.useNoiseSuppressor = userNoiseSuppressor;
    }

    public String[] getVideoCodecs() {
        return videoCodecs;
    }

    public void setVideoCodecs(String[] videoCodecs) {
        this.videoCodecs = videoCodecs;
    }

    public int getTcpKeepAliveInterval() {
        return tcpKeepAliveInterval;
    }

    public void setTcpKeepAliveInterval(int tcpKeepAliveInterval) {
        this.tcpKeepAliveInterval = tcpKeepAliveInterval;
    }

    public int getTlsKeepAliveInterval() {
        return tlsKeepAliveInterval;
    }

    public void setTlsKeepAliveInterval(int tlsKeepAliveInterval) {
        this.tlsKeepAliveInterval = tlsKeepAliveInterval;
    }

    public boolean isEnableTLS() {
        return enableTLS;
    }

    public void setEnableTLS(boolean enableTLS) {
        this.enableTLS = enableTLS;
    }

    public boolean isEnableSTUN() {
        return enableSTUN;
    }

    public void setEnableSTUN(boolean enableSTUN) {
        this.enableSTUN = enableSTUN;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public int getSoundClockRate() {
        return soundClockRate;
    }

    public void setSoundClockRate(int soundClockRate) {
        this.soundClockRate = soundClockRate;
    }

    /**
     * Second setter for useNoiseSuppressor, with the same effect as setUserNoiseSupressor above.
     */
    public void setUseNoiseSuppressor(boolean useNoiseSuppressor) {
        this.useNoiseSuppressor = useNoiseSuppressor;
    }

    public String[] getAudioCodecsWiFi() {
        return audioCodecsWiFi;
    }

    public void setAudioCodecsWiFi(String[] audioCodecsWiFi) {
        this.audioCodecsWiFi = audioCodecsWiFi;
    }

    public String[] getAudioCodecs3G() {
        return audioCodecs3G;
    }

    public void setAudioCodecs3G(String[] audioCodecs3G) {
        this.audioCodecs3G = audioCodecs3G;
    }

    public String[] getAudioCodecsGPRS() {
        return audioCodecsGPRS;
    }

    public void setAudioCodecsGPRS(String[] audioCodecsGPRS) {
        this.audioCodecsGPRS = audioCodecsGPRS;
    }

    public String[] getAudioCodecsEDGE() {
        return audioCodecsEDGE;
    }

    public void setAudioCodecsEDGE(String[] audioCodecsEDGE) {
        this.audioCodecsEDGE = audioCodecsEDGE;
    }

    public String[] getAudioCodecsLTE() {
        return audioCodecsLTE;
    }

    public void setAudioCodecsLTE(String[] audioCodecsLTE) {
        this.audioCodecsLTE = audioCodecsLTE;
    }

    public String[] getAudioCodecsOther() {
        return audioCodecsOther;
    }

    public void setAudioCodecsOther(String[] audioCodecsOther) {
        this.audioCodecsOther = audioCodecsOther;
    }

    public String[] getDisabledAudioCodecs() {
        return disabledAudioCodecs;
    }

    public void setDisabledAudioCodecs(String[] disabledAudioCodecs) {
        this.disabledAudioCodecs = disabledAudioCodecs;
    }

    public String[] getAudioCodecsWb() {
        return audioCodecsWb;
    }

    public void setAudioCodecsWb(String[] audioCodecsWb) {
        this.audioCodecsWb = audioCodecsWb;
    }

    public String[] getAudioCodecsNb() {
        return audioCodecsNb;
    }

    public void setAudioCodecsNb(String[] audioCodecsNb) {
        this.audioCodecsNb = audioCodecsNb;
    }

    public boolean isUse3GIn() {
        return use3GIn;
    }

    public void setUse3GIn(boolean use3GIn) {
        this.use3GIn = use3GIn;
    }

    public boolean isUse3GOut() {
        return use3GOut;
    }

    public void setUse3GOut(boolean use3GOut) {
        this.use3GOut = use3GOut;
    }

    public boolean isUseGPRSIn() {
        return useGPRSIn;
    }

    public void setUseGPRSIn(boolean useGPRSIn) {
        this.useGPRSIn = useGPRSIn;
    }

    public boolean isUseGPRSOut() {
        return useGPRSOut;
    }

    public void setUseGPRSOut(boolean useGPRSOut) {
        this.useGPRSOut = useGPRSOut;
    }

    public boolean isUseEDGEIn() {
        return useEDGEIn;
    }

    public void setUseEDGEIn(boolean useEDGEIn) {
        this.useEDGEIn = useEDGEIn;
    }

    public boolean isUseEDGEOut() {
        return useEDGEOut;
    }

    public void setUseEDGEOut(boolean useEDGEOut) {
        this.useEDGEOut = useEDGEOut;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isUseVideo() {
        return useVideo;
    }

    public void setUseVideo(boolean useVideo) {
        this.useVideo = useVideo;
    }

    public boolean isDisableTCPSwitch() {
        return disableTCPSwitch;
    }

    public void setDisableTCPSwitch(boolean disableTCPSwitch) {
        this.disableTCPSwitch = disableTCPSwitch;
    }

    public boolean isEnableVAD() {
        return enableVAD;
    }

    public void setEnableVAD(boolean enableVAD) {
        this.enableVAD = enableVAD;
    }

    public boolean isHasIOQueue() {
        return hasIOQueue;
    }

    public void setHasIOQueue(boolean hasIOQueue) {
        this.hasIOQueue = hasIOQueue;
    }

    public boolean isEnableTCP() {
        return enableTCP;
    }

    public void setEnableTCP(boolean enableTCP) {
        this.enableTCP = enableTCP;
    }

    public boolean isEnableUDP() {
        return enableUDP;
    }

    public void setEnableUDP(boolean enableUDP) {
        this.enableUDP = enableUDP;
    }

    public boolean isEnableEchoCancellation() {
        return enableEchoCancellation;
    }

    public void setEnableEchoCancellation(boolean enableEchoCancellation) {
        this.enableEchoCancellation = enableEchoCancellation;
    }

    public boolean isEnableICE() {
        return enableICE;
    }

    public void setEnableICE(boolean enableICE) {
        this.enableICE = enableICE;
    }

    public boolean isEnableDNSSRV() {
        return enableDNSSRV;
    }

    public void setEnableDNSSRV(boolean enableDNSSRV) {
        this.enableDNSSRV = enableDNSSRV;
    }

    public boolean isUseWIFIIn() {
        return useWIFIIn;
    }

    public void setUseWIFIIn(boolean useWIFIIn) {
        this.useWIFIIn = useWIFIIn;
    }

    public boolean isUseWIFIOut() {
        return useWIFIOut;
    }

    public void setUseWIFIOut(boolean useWIFIOut) {
        this.useWIFIOut = useWIFIOut;
    }

    public boolean isEnableIPv6() {
        return enableIPv6;
    }

    public void setEnableIPv6(boolean enableIPv6) {
        this.enableIPv6 = enableIPv6;
    }

    public boolean isEnableTURN() {
        return enableTURN;
    }

    public void setEnableTURN(boolean enableTURN) {
        this.enableTURN = enableTURN;
    }

    public boolean isSetAudioGenerateTone() {
        return setAudioGenerateTone;
    }

    public void setSetAudioGenerateTone(boolean setAudioGenerateTone) {
        this.setAudioGenerateTone = setAudioGenerateTone;
    }

    public int getILBCfpp() {
        return iLBCfpp;
    }

    public void setILBCfpp(int fppValue) {
        this.iLBCfpp = fppValue;
    }

    /**
     * Returns (position + 1) * 10 cast to short: position 0 gives 10, position 2 gives 30, and
     * position -1 gives 0. From position 3276 upward the product exceeds 32767 and wraps, so 3276
     * gives 32770, which is stored as -32766.
     */
    public static short getCodecPriorityByPosition(int position) {
        return (short) ((position + 1) * 10);
    }
}
