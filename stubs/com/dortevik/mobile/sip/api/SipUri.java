/*
 * Stand-in for the SIP service layer: building and reading SIP URIs.
 */
package com.dortevik.mobile.sip.api;

import android.net.Uri;

/**
 * Helpers for the user part of SIP URIs and for SIP contacts such as
 * "Name" &lt;sip:5551234@host;transport=tls&gt;.
 */
public class SipUri {

    /** Characters a SIP user part keeps as they are besides letters and digits (RFC 3261). */
    private static final String USER_ALLOWED = "-_.!~*'()&=+$,;?/";

    /**
     * @return user with every character a SIP user part may not hold percent-encoded (UTF-8),
     * e.g. "1#2" gives "1%232"
     */
    public static String encodeUser(String user) {
        return Uri.encode(user, USER_ALLOWED);
    }

    /** The parts of a SIP contact the app reads. */
    public static class ParsedSipContactInfos {
        /** The decoded user part, "" when the URI has none. */
        public String userName = "";
    }

    /**
     * Reads a contact: the URI between angle brackets if there are any, else the whole text; the
     * user part is what stands between the scheme and '@'.
     */
    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        String uri = contact.trim();
        int start = uri.indexOf('<');
        int end = uri.lastIndexOf('>');
        if (start >= 0 && end > start) {
            uri = uri.substring(start + 1, end);
        }
        int at = uri.indexOf('@');
        if (at >= 0) {
            String user = uri.substring(0, at);
            int colon = user.indexOf(':');
            infos.userName = Uri.decode(colon >= 0 ? user.substring(colon + 1) : user);
        }
        return infos;
    }
}
