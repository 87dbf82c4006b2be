/*
 * Stand-in for the account's web API server, which can't be had here. It serves, on 127.0.0.1,
 * every path HomeWebAPIManager calls, from the state of one account loaded from a data file
 * (stubs/webapi-account.json), and changes that state on each write.
 */
package com.dortevik.stubs.webapi;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths (GET unless said), relative to http://127.0.0.1:PORT/; all but the auth ones, config,
 * audio and avatar need ?access_token= from the auth phases:
 * v1/auth/request_token; POST v1/auth/access_token {request_token, login, password};
 * POST v1/auth/reset_password {email, phone_number}; v1/account/profile;
 * v1/account/mobile_call_settings (and PUT); v1/account/services; POST v1/account/trial_premier
 * {level}; PUT v1/account/password {security{password}}; v1/settings/voicemail, blacklist,
 * call_forwarding, privacy, system (and PUT); v1/settings/privacy/numbers;
 * v1/call_logs/{mobile|telo}[?days=N]; v1/call_logs/mobile/new?since=; POST v1/contacts;
 * POST v1/contacts/{id}/avatar {access_token, avatar}; v1/voicemail/folders;
 * v1/voicemail/folders/{folder}/messages?page=&count=; v1/voicemail/messages/{id}/download;
 * v1/voicemail/audio/{id}.wav?key=; POST v1/voicemail/messages/mark?is_new=, move, delete;
 * POST v1/voicemail/trash/empty; v1/config.
 * Any of the account's numbers logs in with its password (the app itself refuses all but the
 * profile's spn); setUnavailable(true) makes every path answer 503.
 */
public final class StandInWebApiServer {

    public static final int DEFAULT_PORT = 8099;
    public static final String DEFAULT_DATA_FILE = "stubs/webapi-account.json";

    private static final String TRASH = "Trash";
    private static final Pattern CALL_LOGS = Pattern.compile("/v1/call_logs/(mobile|telo)");
    private static final Pattern FOLDER_MESSAGES = Pattern.compile("/v1/voicemail/folders/([^/]+)/messages");
    private static final Pattern DOWNLOAD = Pattern.compile("/v1/voicemail/messages/([^/]+)/download");
    private static final Pattern AUDIO = Pattern.compile("/v1/voicemail/audio/([^/]+)\\.wav");
    private static final Pattern AVATAR = Pattern.compile("/v1/contacts/([^/]+)/avatar");

    private static StandInWebApiServer sServer;

    private final HttpServer mHttpServer;
    private final String mBaseUrl;
    private final JsonObject mAccount;
    private final Set<String> mRequestTokens = new HashSet<>();
    private final Set<String> mAccessTokens = new HashSet<>();
    private final Map<String, String> mDownloadKeys = new HashMap<>();
    private final byte[] mAudio = createWav();
    /** While set, every request is answered 503, as a server under maintenance. */
    private volatile boolean mUnavailable;

    /** An error answer: the status and a JSON {status, message} body. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts on the port of system property webapi.port (default 8099) with the default data file. */
    public static void start() throws IOException {
        start(Integer.getInteger("webapi.port", DEFAULT_PORT), System.getProperty("webapi.data", DEFAULT_DATA_FILE));
    }

    /** Starts afresh from the data file; a running server is stopped first. Port 0 picks a free one. */
    public static synchronized void start(int port, String dataFile) throws IOException {
        stop();
        JsonObject account;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            account = JsonParser.parseReader(reader).getAsJsonObject();
        }
        sServer = new StandInWebApiServer(port, account);
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mHttpServer.stop(0);
            sServer = null;
        }
    }

    /** Like "http://127.0.0.1:8099/", or null when stopped. */
    public static synchronized String getBaseUrl() {
        return sServer == null ? null : sServer.mBaseUrl;
    }

    /** A copy of the running server's account state, or null when stopped. */
    public static synchronized JsonObject getAccount() {
        if (sServer == null) {
            return null;
        }
        synchronized (sServer) {
            return sServer.mAccount.deepCopy();
        }
    }

    /** Makes the running server answer every request with 503 (true) or serve again (false). */
    public static synchronized void setUnavailable(boolean unavailable) {
        sServer.mUnavailable = unavailable;
    }

    /** Arguments: [port [data file]]. Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        System.out.println("Stand-in web API at " + getBaseUrl());
    }

    private StandInWebApiServer(int port, JsonObject account) throws IOException {
        mAccount = account;
        // Ages in the data file become times relative to now, so the data never goes stale.
        for (String type : new String[] {"telo", "mobile"}) {
            for (JsonElement log : account.getAsJsonObject("call_logs").getAsJsonArray(type)) {
                stampTime(log.getAsJsonObject(), "start_time");
            }
        }
        for (JsonElement message : messages()) {
            stampTime(message.getAsJsonObject(), "date");
        }
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + "/";
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] answer;
        try {
            if (mUnavailable) {
                throw new HttpError(503, "The service is down for maintenance. Please try again later.");
            }
            Object result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parseQuery(exchange.getRequestURI().getRawQuery()), readAll(exchange.getRequestBody()));
            }
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else if (result instanceof byte[]) {
                contentType = "audio/wav";
                answer = (byte[]) result;
            } else {
                answer = new GsonBuilder().disableHtmlEscaping().create().toJson((JsonElement) result)
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        return error.toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object route(String method, String path, Map<String, String> query, String body) throws HttpError {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean put = "PUT".equals(method);
        Matcher m;

        // Paths without the access token in the query.
        if (get && path.equals("/v1/auth/request_token")) {
            return requestToken();
        } else if (post && path.equals("/v1/auth/access_token")) {
            return accessToken(parseObject(body));
        } else if (post && path.equals("/v1/auth/reset_password")) {
            return resetPassword(parseObject(body));
        } else if (get && path.equals("/v1/config")) {
            return config();
        } else if (get && (m = AUDIO.matcher(path)).matches()) {
            return audio(m.group(1), query.get("key"));
        } else if (post && (m = AVATAR.matcher(path)).matches()) {
            return avatar(m.group(1), parseObject(body));
        }

        if (!mAccessTokens.contains(query.get("access_token"))) {
            throw new HttpError(401, "Missing or unknown access token");
        }
        JsonObject state = mAccount;
        switch (method + " " + path) {
            case "GET /v1/account/profile":
                return wrap("profile", state.get("profile"));
            case "GET /v1/account/mobile_call_settings":
                return withStatus(state.getAsJsonObject("mobile_call_settings").deepCopy());
            case "PUT /v1/account/mobile_call_settings":
                merge(state.getAsJsonObject("mobile_call_settings"), parseObject(body), "");
                return withStatus(state.getAsJsonObject("mobile_call_settings").deepCopy());
            case "GET /v1/account/services":
                return wrap("services", state.get("services"));
            case "POST /v1/account/trial_premier":
                return trialPremier(parseObject(body));
            case "PUT /v1/account/password":
                return password(parseObject(body));
            case "GET /v1/settings/voicemail":
                return withStatus(wrap("voicemail", state.get("voicemail_settings")));
            case "PUT /v1/settings/voicemail":
                merge(state.getAsJsonObject("voicemail_settings"), member(parseObject(body), "voicemail"), "voicemail.");
                return withStatus(wrap("voicemail", state.get("voicemail_settings")));
            case "GET /v1/settings/blacklist":
                return wrap("blacklist", state.get("blacklist"));
            case "PUT /v1/settings/blacklist":
                merge(state.getAsJsonObject("blacklist"), member(parseObject(body), "blacklist"), "blacklist.");
                return wrap("blacklist", state.get("blacklist"));
            case "GET /v1/settings/call_forwarding":
                return callForwarding();
            case "PUT /v1/settings/call_forwarding":
                setCallForwarding(parseObject(body));
                return callForwarding();
            case "GET /v1/settings/privacy":
                return wrap("privacy", state.get("privacy"));
            case "PUT /v1/settings/privacy":
                setPrivacy(member(parseObject(body), "privacy"));
                return wrap("privacy", state.get("privacy"));
            case "GET /v1/settings/privacy/numbers":
                return state.get("privacy_numbers").deepCopy();
            case "GET /v1/settings/system":
                return wrap("system", state.get("system"));
            case "PUT /v1/settings/system":
                setSystem(member(parseObject(body), "system"));
                return wrap("system", state.get("system"));
            case "GET /v1/call_logs/mobile/new":
                return newCallLogs(query.get("since"));
            case "POST /v1/contacts":
                return addContact(member(parseObject(body), "contact"));
            case "GET /v1/voicemail/folders":
                return folders();
            case "POST /v1/voicemail/messages/mark":
                return markMessages(query.get("is_new"), messageList(parseObject(body)));
            case "POST /v1/voicemail/messages/move":
                return moveMessages(messageList(parseObject(body)));
            case "POST /v1/voicemail/messages/delete":
                return deleteMessages(messageList(parseObject(body)));
            case "POST /v1/voicemail/trash/empty":
                messages().asList().removeIf(message -> TRASH.equals(string(message, "folder")));
                return folders();
            default:
                break;
        }
        if (get && (m = CALL_LOGS.matcher(path)).matches()) {
            return callLogs(m.group(1), query.get("days"));
        } else if (get && (m = FOLDER_MESSAGES.matcher(path)).matches()) {
            return folderMessages(m.group(1), query.get("page"), query.get("count"));
        } else if (get && (m = DOWNLOAD.matcher(path)).matches()) {
            return download(m.group(1));
        }
        throw new HttpError(404, "No such resource: " + method + " " + path);
    }

    // --- auth and account

    private JsonElement requestToken() {
        String token = UUID.randomUUID().toString();
        mRequestTokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("request_token", token);
        answer.addProperty("request_secret", UUID.randomUUID().toString());
        return answer;
    }

    /** A request token serves once; login and password must be the account's. */
    private JsonElement accessToken(JsonObject body) throws HttpError {
        String requestToken = requiredString(body, "request_token");
        String login = requiredString(body, "login");
        String password = requiredString(body, "password");
        if (!mRequestTokens.remove(requestToken)) {
            throw new HttpError(401, "Unknown request token");
        }
        if (!isAccountLogin(login) || !password.equals(string(mAccount, "password"))) {
            throw new HttpError(401, "Wrong login or password");
        }
        String token = UUID.randomUUID().toString();
        mAccessTokens.add(token);
        JsonObject answer = mAccount.getAsJsonObject("session").deepCopy();
        answer.addProperty("access_token", token);
        answer.addProperty("access_secret", UUID.randomUUID().toString());
        answer.add("service_level", mAccount.getAsJsonObject("services").get("service_level"));
        return answer;
    }

    /** The account's login, or any of its numbers with the leading 1, as the app sends them. */
    private boolean isAccountLogin(String login) {
        for (JsonElement phone : mAccount.getAsJsonObject("privacy_numbers").getAsJsonArray("phone_numbers")) {
            if (login.equals("1" + string(phone, "phone_number"))) {
                return true;
            }
        }
        return login.equals(string(mAccount, "login"));
    }

    /** The phone (10 or 11 digits) and e-mail must be the account's; records the request. */
    private JsonElement resetPassword(JsonObject body) throws HttpError {
        String email = requiredString(body, "email");
        String phone = requiredString(body, "phone_number").replaceAll("\\D", "");
        JsonObject profile = mAccount.getAsJsonObject("profile");
        String spn = string(profile, "spn");
        if (!email.equalsIgnoreCase(string(profile, "email")) || !(phone.equals(spn) || phone.equals("1" + spn))) {
            throw new HttpError(404, "No account has this phone number and e-mail");
        }
        mAccount.addProperty("password_reset_requested", true);
        return withStatus(new JsonObject());
    }

    private JsonElement trialPremier(JsonObject body) throws HttpError {
        String level = requiredString(body, "level");
        JsonObject subscriptions = mAccount.getAsJsonObject("services").getAsJsonObject("subscriptions");
        if (!Boolean.TRUE.equals(bool(subscriptions, "show_trial_info"))) {
            throw new HttpError(400, "The premier trial was already taken");
        }
        subscriptions.getAsJsonObject("tier").addProperty("title", "Premier");
        subscriptions.getAsJsonObject("tier").addProperty("begin_date", format("yyyy-MM-dd", new Date()));
        subscriptions.addProperty("trial_from_level", level);
        subscriptions.addProperty("show_trial_info", false);
        subscriptions.addProperty("show_upgrade_to_premier", false);
        return wrap("services", mAccount.get("services"));
    }

    private JsonElement password(JsonObject body) throws HttpError {
        String password = requiredString(member(body, "security"), "password");
        if (password.isEmpty()) {
            throw new HttpError(400, "The password is empty");
        }
        mAccount.addProperty("password", password);
        return withStatus(new JsonObject());
    }

    private JsonElement config() {
        JsonObject configs = mAccount.getAsJsonObject("config").deepCopy();
        configs.addProperty("api_url", mBaseUrl.substring(0, mBaseUrl.length() - 1));
        return withStatus(wrap("configs", configs));
    }

    // --- settings

    private JsonElement callForwarding() {
        JsonObject answer = new JsonObject();
        answer.add("hub_device", mAccount.get("hub_device"));
        answer.add("call_forwarding", mAccount.get("call_forwarding").deepCopy());
        return answer;
    }

    /** Each entry sent updates the stored entry of its DID. */
    private void setCallForwarding(JsonObject body) throws HttpError {
        JsonElement list = body.get("call_forwarding");
        if (list == null || !list.isJsonArray()) {
            throw new HttpError(400, "call_forwarding must be a list");
        }
        for (JsonElement item : list.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                throw new HttpError(400, "A call_forwarding entry must be an object");
            }
            String did = requiredString(item.getAsJsonObject(), "did");
            JsonObject target = null;
            for (JsonElement stored : mAccount.getAsJsonArray("call_forwarding")) {
                if (did.equals(string(stored.getAsJsonObject(), "did"))) {
                    target = stored.getAsJsonObject();
                }
            }
            if (target == null) {
                throw new HttpError(400, "Unknown number " + did);
            }
            merge(target, item.getAsJsonObject(), "call_forwarding.");
        }
    }

    /** The outgoing number must be one of the account's numbers. */
    private void setPrivacy(JsonObject privacy) throws HttpError {
        JsonElement number = privacy.get("default_outgoing_number");
        if (number != null && !number.isJsonNull()) {
            boolean known = false;
            for (JsonElement phone : mAccount.getAsJsonObject("privacy_numbers").getAsJsonArray("phone_numbers")) {
                known |= number.getAsString().equals(string(phone.getAsJsonObject(), "phone_number"));
            }
            if (!known) {
                throw new HttpError(400, "Not a number of this account: " + number.getAsString());
            }
        }
        merge(mAccount.getAsJsonObject("privacy"), privacy, "privacy.");
    }

    /** The two flags travel as the strings "true" and "false". */
    private void setSystem(JsonObject system) throws HttpError {
        for (String flag : new String[] {"10_digit_dialing", "call_waiting_indication"}) {
            JsonElement value = system.get(flag);
            if (value != null && !value.isJsonNull() && !value.getAsString().matches("true|false")) {
                throw new HttpError(400, flag + " must be \"true\" or \"false\"");
            }
        }
        merge(mAccount.getAsJsonObject("system"), system, "system.");
    }

    // --- call logs

    /** Newest first; with days, only that many last days, and no content when there are none. */
    private JsonElement callLogs(String type, String days) throws HttpError {
        String from = null;
        if (days != null) {
            from = format("yyyy-MM-dd'T'HH:mm:ss", new Date(System.currentTimeMillis() - parseInt(days, "days") * 86400000L));
        }
        List<JsonElement> logs = new ArrayList<>();
        for (JsonElement log : mAccount.getAsJsonObject("call_logs").getAsJsonArray(type)) {
            if (from == null || string(log, "start_time").compareTo(from) >= 0) {
                logs.add(log.deepCopy());
            }
        }
        if (from != null && logs.isEmpty()) {
            return null;
        }
        logs.sort((a, b) -> string(b, "start_time").compareTo(string(a, "start_time")));
        JsonArray array = new JsonArray();
        logs.forEach(array::add);
        return wrap("call_logs", array);
    }

    /** Whether a mobile log started after since ("yyyy-MM-dd HH:mm:ss", UTC); since becomes now. */
    private JsonElement newCallLogs(String since) throws HttpError {
        SimpleDateFormat sinceFormat = utcFormat("yyyy-MM-dd HH:mm:ss");
        String from;
        try {
            from = format("yyyy-MM-dd'T'HH:mm:ss", sinceFormat.parse(since == null ? "" : since));
        } catch (ParseException e) {
            throw new HttpError(400, "since must be like 2020-01-31 13:45:00");
        }
        boolean hasRecords = false;
        for (JsonElement log : mAccount.getAsJsonObject("call_logs").getAsJsonArray("mobile")) {
            hasRecords |= string(log, "start_time").compareTo(from) > 0;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("has_records", hasRecords);
        answer.addProperty("since", sinceFormat.format(new Date()));
        return answer;
    }

    // --- contacts

    private JsonElement addContact(JsonObject contact) throws HttpError {
        for (String list : new String[] {"phone_numbers", "emails"}) {
            JsonElement items = contact.get(list);
            if (items == null || items.isJsonNull()) {
                continue;
            }
            if (!items.isJsonArray()) {
                throw new HttpError(400, list + " must be a list");
            }
            for (JsonElement item : items.getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    throw new HttpError(400, list + " entries must be {type, value}");
                }
                requiredString(item.getAsJsonObject(), "type");
                requiredString(item.getAsJsonObject(), "value");
            }
        }
        JsonArray contacts = mAccount.getAsJsonArray("contacts");
        JsonObject stored = contact.deepCopy();
        stored.addProperty("id", "c-" + (contacts.size() + 1));
        contacts.add(stored);
        return wrap("contact", stored);
    }

    /** The token comes in the body; the data must be base64. */
    private JsonElement avatar(String contactId, JsonObject body) throws HttpError {
        if (!mAccessTokens.contains(string(body, "access_token"))) {
            throw new HttpError(401, "Missing or unknown access token");
        }
        JsonObject avatar = member(body, "avatar");
        try {
            Base64.getMimeDecoder().decode(requiredString(avatar, "data"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "The avatar data is not base64");
        }
        for (JsonElement contact : mAccount.getAsJsonArray("contacts")) {
            if (contactId.equals(string(contact, "id"))) {
                contact.getAsJsonObject().add("avatar", avatar.deepCopy());
                return withStatus(new JsonObject());
            }
        }
        throw new HttpError(404, "No contact " + contactId);
    }

    // --- voicemail

    private JsonElement folders() {
        JsonArray folders = new JsonArray();
        for (JsonElement name : mAccount.getAsJsonObject("voicemail").getAsJsonArray("folders")) {
            int count = 0;
            int newCount = 0;
            for (JsonElement message : messages()) {
                if (name.getAsString().equals(string(message, "folder"))) {
                    count++;
                    newCount += Boolean.TRUE.equals(bool(message.getAsJsonObject(), "is_new")) ? 1 : 0;
                }
            }
            JsonObject folder = new JsonObject();
            folder.add("name", name);
            folder.addProperty("messages", count);
            folder.addProperty("new_messages", newCount);
            folders.add(folder);
        }
        return wrap("folders", folders);
    }

    /** Page (from 0) of count messages, newest first; past the end the list is empty. */
    private JsonElement folderMessages(String folder, String page, String count) throws HttpError {
        requireFolder(folder);
        int pageNumber = parseInt(page, "page");
        int pageSize = parseInt(count, "count");
        List<JsonObject> inFolder = new ArrayList<>();
        for (JsonElement message : messages()) {
            if (folder.equals(string(message, "folder"))) {
                inFolder.add(message.getAsJsonObject());
            }
        }
        inFolder.sort((a, b) -> string(b, "date").compareTo(string(a, "date")));
        JsonArray answer = new JsonArray();
        for (int i = pageNumber * pageSize; i < Math.min(inFolder.size(), (pageNumber + 1) * pageSize); i++) {
            JsonObject message = inFolder.get(i).deepCopy();
            message.remove("folder");
            message.addProperty("url", mBaseUrl + "v1/voicemail/messages/" + string(message, "id") + "/download");
            answer.add(message);
        }
        return wrap("messages", answer);
    }

    /** A fresh key for the message's audio, which needs no token. */
    private JsonElement download(String id) throws HttpError {
        message(id);
        String key = UUID.randomUUID().toString();
        mDownloadKeys.put(id, key);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", mBaseUrl + "v1/voicemail/audio/" + id + ".wav?key=" + key);
        return answer;
    }

    private byte[] audio(String id, String key) throws HttpError {
        message(id);
        if (key == null || !key.equals(mDownloadKeys.get(id))) {
            throw new HttpError(401, "Unknown download key");
        }
        return mAudio;
    }

    private JsonElement markMessages(String isNew, List<JsonObject> items) throws HttpError {
        if (isNew == null || !isNew.matches("true|false")) {
            throw new HttpError(400, "is_new must be true or false");
        }
        for (JsonObject item : items) {
            message(requiredString(item, "id"));
        }
        for (JsonObject item : items) {
            message(string(item, "id")).addProperty("is_new", Boolean.parseBoolean(isNew));
        }
        return folders();
    }

    private JsonElement moveMessages(List<JsonObject> items) throws HttpError {
        for (JsonObject item : items) {
            message(requiredString(item, "id"));
            requireFolder(requiredString(item, "new_folder"));
        }
        for (JsonObject item : items) {
            message(string(item, "id")).addProperty("folder", string(item, "new_folder"));
        }
        return folders();
    }

    /** Messages outside Trash go to Trash; those in Trash are removed. */
    private JsonElement deleteMessages(List<JsonObject> items) throws HttpError {
        for (JsonObject item : items) {
            message(requiredString(item, "id"));
        }
        for (JsonObject item : items) {
            JsonObject message = message(string(item, "id"));
            if (TRASH.equals(string(message, "folder"))) {
                messages().remove(message);
            } else {
                message.addProperty("folder", TRASH);
            }
        }
        return folders();
    }

    private JsonArray messages() {
        return mAccount.getAsJsonObject("voicemail").getAsJsonArray("messages");
    }

    private JsonObject message(String id) throws HttpError {
        for (JsonElement message : messages()) {
            if (id.equals(string(message, "id"))) {
                return message.getAsJsonObject();
            }
        }
        throw new HttpError(404, "No voicemail " + id);
    }

    private void requireFolder(String folder) throws HttpError {
        for (JsonElement name : mAccount.getAsJsonObject("voicemail").getAsJsonArray("folders")) {
            if (name.getAsString().equals(folder)) {
                return;
            }
        }
        throw new HttpError(404, "No folder " + folder);
    }

    /** The "messages" list of a body, each an object. */
    private static List<JsonObject> messageList(JsonObject body) throws HttpError {
        JsonElement list = body.get("messages");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            throw new HttpError(400, "messages must be a non-empty list");
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : list.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                throw new HttpError(400, "A message entry must be an object");
            }
            items.add(item.getAsJsonObject());
        }
        return items;
    }

    // --- JSON helpers

    /**
     * Copies the values sent into the stored object. Every key must be one the object has, and
     * each value of the same JSON kind as the stored one (any kind where that is null); nested
     * objects merge, nulls are skipped.
     */
    private static void merge(JsonObject target, JsonObject source, String prefix) throws HttpError {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            JsonElement old = target.get(key);
            if (old == null) {
                throw new HttpError(400, "Unknown field " + prefix + key);
            }
            if (value.isJsonNull()) {
                continue;
            }
            if (!old.isJsonNull() && !kind(old).equals(kind(value))) {
                throw new HttpError(400, "Field " + prefix + key + " must be a " + kind(old));
            }
            if (old.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject(), prefix + key + ".");
            } else {
                target.add(key, value.deepCopy());
            }
        }
    }

    private static String kind(JsonElement element) {
        if (element.isJsonObject()) {
            return "object";
        } else if (element.isJsonArray()) {
            return "list";
        } else if (element.getAsJsonPrimitive().isBoolean()) {
            return "boolean";
        } else if (element.getAsJsonPrimitive().isNumber()) {
            return "number";
        }
        return "string";
    }

    private static JsonObject parseObject(String body) throws HttpError {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // Answered below.
        }
        throw new HttpError(400, "The body must be a JSON object");
    }

    private static JsonObject member(JsonObject object, String key) throws HttpError {
        JsonElement member = object.get(key);
        if (member == null || !member.isJsonObject()) {
            throw new HttpError(400, "Missing object " + key);
        }
        return member.getAsJsonObject();
    }

    private static String requiredString(JsonObject object, String key) throws HttpError {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new HttpError(400, "Missing text " + key);
        }
        return value.getAsString();
    }

    /** A string member, or null when absent or not a string. */
    private static String string(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : null;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value.deepCopy());
        return object;
    }

    private static JsonObject withStatus(JsonObject object) {
        object.addProperty("status", 200);
        return object;
    }

    private static int parseInt(String value, String name) throws HttpError {
        try {
            int number = Integer.parseInt(value);
            if (number >= 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new HttpError(400, name + " must be a whole number of 0 or more");
    }

    // --- time, query, body, audio

    /** Replaces the "age_minutes" member by the UTC time that long ago under key. */
    private static void stampTime(JsonObject object, String key) {
        JsonElement age = object.remove("age_minutes");
        if (age != null) {
            object.addProperty(key, format("yyyy-MM-dd'T'HH:mm:ss", new Date(System.currentTimeMillis() - age.getAsLong() * 60000L)));
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String format(String pattern, Date date) {
        return utcFormat(pattern).format(date);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A quarter second of a 440 Hz tone: 8 kHz, 8-bit unsigned, mono PCM (2044 bytes). */
    private static byte[] createWav() {
        int rate = 8000;
        int samples = rate / 4;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeText(wav, "RIFF");
        writeLittleEndian(wav, 36 + samples, 4);
        writeText(wav, "WAVEfmt ");
        writeLittleEndian(wav, 16, 4);          // fmt chunk size
        writeLittleEndian(wav, 1, 2);           // PCM
        writeLittleEndian(wav, 1, 2);           // channels
        writeLittleEndian(wav, rate, 4);        // sample rate
        writeLittleEndian(wav, rate, 4);        // byte rate
        writeLittleEndian(wav, 1, 2);           // block align
        writeLittleEndian(wav, 8, 2);           // bits per sample
        writeText(wav, "data");
        writeLittleEndian(wav, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) Math.round(64 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
