package com.dortevik.android.asl.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.android.asl.models.webapi.HomeAccountServicesInfoModel;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase1Model;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase2Model;
import com.dortevik.android.asl.models.webapi.HomeAvatarModel;
import com.dortevik.android.asl.models.webapi.HomeBlacklistModel;
import com.dortevik.android.asl.models.webapi.HomeCallLogsModel;
import com.dortevik.android.asl.models.webapi.HomeCallforwardingListModel;
import com.dortevik.android.asl.models.webapi.HomeMessagesListToUpdateModel;
import com.dortevik.android.asl.models.webapi.HomeMobileCallSettingsModel;
import com.dortevik.android.asl.models.webapi.HomePrivacyModel;
import com.dortevik.android.asl.models.webapi.HomeProfileModel;
import com.dortevik.android.asl.models.webapi.HomeSecurityModel;
import com.dortevik.android.asl.models.webapi.HomeSystemSettingsModel;
import com.dortevik.android.asl.models.webapi.HomeUpdatePasswordModel;
import com.dortevik.android.asl.models.webapi.HomeUploadContactModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailDownloadModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailFoldersModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailMessagesModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailSettingsModel;
import com.dortevik.android.asl.models.webapi.WebConfigModel;
import com.dortevik.android.asl.network.HttpEntity;
import com.dortevik.android.asl.network.HttpRequest;
import com.dortevik.android.asl.network.HttpResponse;
import com.dortevik.android.asl.network.JsonHttpEntity;
import com.dortevik.android.asl.network.exceptions.Network400Exception;
import com.dortevik.android.asl.network.exceptions.Network401Exception;
import com.dortevik.android.asl.network.exceptions.Network404Exception;
import com.dortevik.android.asl.network.exceptions.Network500Exception;
import com.dortevik.android.asl.network.exceptions.Network503Exception;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.SystemUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Client of the home account's web API. The base URL is the current account's web URL, or the
 * default API URL preference when the account has none. Every call but the two auth phases,
 * password reset and config carries the access token as the "access_token" query parameter.
 * Error statuses become the matching NetworkException subclasses; a successful answer without a
 * body is returned as null.
 */
class HomeWebAPIManager extends WebAPIManager {

	/**
	 * Paths relative to the base URL.
	 */
	private static final String PATH_AUTH_REQUEST_TOKEN = "v1/auth/request_token";
	private static final String PATH_AUTH_ACCESS_TOKEN = "v1/auth/access_token";
	private static final String PATH_RESET_PASSWORD = "v1/auth/reset_password";
	private static final String PATH_PROFILE = "v1/account/profile";
	private static final String PATH_MOBILE_CALL_SETTINGS = "v1/account/mobile_call_settings";
	private static final String PATH_ACCOUNT_SERVICES = "v1/account/services";
	private static final String PATH_TRIAL_PREMIER = "v1/account/trial_premier";
	private static final String PATH_PASSWORD = "v1/account/password";
	private static final String PATH_VOICEMAIL_SETTINGS = "v1/settings/voicemail";
	private static final String PATH_BLACKLIST_SETTINGS = "v1/settings/blacklist";
	private static final String PATH_CALL_FORWARDING_SETTINGS = "v1/settings/call_forwarding";
	private static final String PATH_PRIVACY_SETTINGS = "v1/settings/privacy";
	private static final String PATH_PRIVACY_NUMBERS = "v1/settings/privacy/numbers";
	private static final String PATH_SYSTEM_SETTINGS = "v1/settings/system";
	/** Followed by the log type, "mobile" or "telo". */
	private static final String PATH_CALL_LOGS = "v1/call_logs/";
	private static final String PATH_CALL_LOGS_NEW = "v1/call_logs/mobile/new";
	private static final String PATH_CONTACTS = "v1/contacts";
	/** Followed by the contact id and PATH_AVATAR. */
	private static final String PATH_CONTACT = "v1/contacts/";
	private static final String PATH_AVATAR = "/avatar";
	private static final String PATH_VOICEMAIL_FOLDERS = "v1/voicemail/folders";
	/** Followed by the folder name and PATH_MESSAGES. */
	private static final String PATH_VOICEMAIL_FOLDER = "v1/voicemail/folders/";
	private static final String PATH_MESSAGES = "/messages";
	private static final String PATH_VOICEMAIL_MARK = "v1/voicemail/messages/mark";
	private static final String PATH_VOICEMAIL_MOVE = "v1/voicemail/messages/move";
	private static final String PATH_VOICEMAIL_DELETE = "v1/voicemail/messages/delete";
	private static final String PATH_VOICEMAIL_EMPTY_TRASH = "v1/voicemail/trash/empty";
	private static final String PATH_CONFIG = "v1/config";

	private static final String PARAM_ACCESS_TOKEN = "access_token";

	/**
	 * The access token outlives the process in this preference file, so a restarted app is still
	 * logged in; release() clears it.
	 */
	private static final String TOKEN_PREFERENCES = "web_api";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ACCESS_SECRET = "access_secret";

	private String mRequestToken;
	private String mAccessToken;

	public HomeWebAPIManager(Context context) {
		super(context);
		mAccessToken = getTokenPreferences().getString(KEY_ACCESS_TOKEN, null);
	}

	/**
	 * Drops the tokens, in memory and stored, so the account counts as logged out until the next
	 * auth phases.
	 */
	@Override
	void release() {
		super.release();
		mRequestToken = null;
		mAccessToken = null;
		getTokenPreferences().edit().clear().apply();
	}

	public boolean isTokenExists() {
		return !TextUtils.isEmpty(mAccessToken);
	}

	/**
	 * Asks for a request token, kept for authPhase2.
	 */
	public HomeAuthPhase1Model authPhase1() throws NetworkException, IOException {
		HomeAuthPhase1Model model = get(url(PATH_AUTH_REQUEST_TOKEN, false), HomeAuthPhase1Model.class);
		if (model != null) {
			mRequestToken = model.getRequestToken();
		}
		return model;
	}

	/**
	 * Trades the request token, with the current account's login and password, for the access
	 * token, which is kept and stored.
	 */
	public HomeAuthPhase2Model authPhase2() throws NetworkException, IOException {
		AccountModel account = getCurrentAccount();
		JsonObject body = new JsonObject();
		body.addProperty("request_token", mRequestToken);
		body.addProperty("login", account.getLogin());
		body.addProperty("password", account.getPassword());

		HomeAuthPhase2Model model = send(HttpRequest.HttpMethod.POST, url(PATH_AUTH_ACCESS_TOKEN, false), body,
				HomeAuthPhase2Model.class);
		if (model != null && !TextUtils.isEmpty(model.getAccessToken())) {
			mAccessToken = model.getAccessToken();
			getTokenPreferences().edit()
					.putString(KEY_ACCESS_TOKEN, model.getAccessToken())
					.putString(KEY_ACCESS_SECRET, model.getAccessSecret())
					.apply();
		}
		return model;
	}

	public void resetPassword(String email, String phoneNumber) throws NetworkException, IOException {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("phone_number", phoneNumber);
		send(HttpRequest.HttpMethod.POST, url(PATH_RESET_PASSWORD, false), body, null);
	}

	public HomeProfileModel getProfile() throws NetworkException, IOException {
		return get(url(PATH_PROFILE, true), HomeProfileModel.class);
	}

	public HomeMobileCallSettingsModel getMobileCallSettings() throws NetworkException, IOException {
		return get(url(PATH_MOBILE_CALL_SETTINGS, true), HomeMobileCallSettingsModel.class);
	}

	public void setMobileCallSettings(HomeMobileCallSettingsModel settings) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.PUT, url(PATH_MOBILE_CALL_SETTINGS, true), settings, null);
	}

	/**
	 * Sets both calling directions; the terms of each enabled direction are sent as accepted,
	 * those of a disabled one are left as they are.
	 */
	public void setCallingModeAndTCAcceptance(boolean isInboundEnabled, boolean isOutboundEnabled)
			throws NetworkException, IOException {
		HomeMobileCallSettingsModel.HomeOomaMobile mobile = new HomeMobileCallSettingsModel.HomeOomaMobile();
		mobile.setInboundEnabled(isInboundEnabled);
		mobile.setOutboundEnabled(isOutboundEnabled);
		if (isInboundEnabled) {
			mobile.setInboundTcAccepted(true);
		}
		if (isOutboundEnabled) {
			mobile.setOutboundTcAccepted(true);
		}
		HomeMobileCallSettingsModel settings = new HomeMobileCallSettingsModel();
		settings.setOomaMobile(mobile);
		setMobileCallSettings(settings);
	}

	public HomeAccountServicesInfoModel getAccountLevel() throws NetworkException, IOException {
		return get(url(PATH_ACCOUNT_SERVICES, true), HomeAccountServicesInfoModel.class);
	}

	/**
	 * Starts the premier trial; the level sent is the one the account has when asking.
	 */
	public void setTrialPremierLevel(String level) throws NetworkException, IOException {
		JsonObject body = new JsonObject();
		body.addProperty("level", level);
		send(HttpRequest.HttpMethod.POST, url(PATH_TRIAL_PREMIER, true), body, null);
	}

	public void updatePassword(String newPassword) throws NetworkException, IOException {
		HomeSecurityModel security = new HomeSecurityModel();
		security.setPassword(newPassword);
		HomeUpdatePasswordModel body = new HomeUpdatePasswordModel();
		body.setSecurity(security);
		send(HttpRequest.HttpMethod.PUT, url(PATH_PASSWORD, true), body, null);
	}

	public HomeVoicemailSettingsModel getVoicemailSettings() throws NetworkException, IOException {
		return get(url(PATH_VOICEMAIL_SETTINGS, true), HomeVoicemailSettingsModel.class);
	}

	public void setVoicemailSettings(HomeVoicemailSettingsModel settings) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.PUT, url(PATH_VOICEMAIL_SETTINGS, true), settings, null);
	}

	public HomeBlacklistModel getBlacklistSettings() throws NetworkException, IOException {
		return get(url(PATH_BLACKLIST_SETTINGS, true), HomeBlacklistModel.class);
	}

	public void setBlacklistSettings(HomeBlacklistModel.Blacklist blacklist) throws NetworkException, IOException {
		HomeBlacklistModel body = new HomeBlacklistModel();
		body.setBlacklist(blacklist);
		send(HttpRequest.HttpMethod.PUT, url(PATH_BLACKLIST_SETTINGS, true), body, null);
	}

	public HomeCallforwardingListModel getCallforwardingSettings() throws NetworkException, IOException {
		return get(url(PATH_CALL_FORWARDING_SETTINGS, true), HomeCallforwardingListModel.class);
	}

	/**
	 * Updates the entries sent, matched by their DID; the others stay as they are.
	 */
	public void setCallforwardingSettings(HomeCallforwardingListModel settings) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.PUT, url(PATH_CALL_FORWARDING_SETTINGS, true), settings, null);
	}

	public HomePrivacyModel getPrivacy() throws NetworkException, IOException {
		return get(url(PATH_PRIVACY_SETTINGS, true), HomePrivacyModel.class);
	}

	public void setPrivacy(HomePrivacyModel privacy) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.PUT, url(PATH_PRIVACY_SETTINGS, true), privacy, null);
	}

	public HomePrivacyModel.HomePrivacyNumbersModel getPrivacyNumbers() throws NetworkException, IOException {
		return get(url(PATH_PRIVACY_NUMBERS, true), HomePrivacyModel.HomePrivacyNumbersModel.class);
	}

	public HomeSystemSettingsModel getSystemSettings() throws NetworkException, IOException {
		return get(url(PATH_SYSTEM_SETTINGS, true), HomeSystemSettingsModel.class);
	}

	public void setSystemSettings(HomeSystemSettingsModel settings) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.PUT, url(PATH_SYSTEM_SETTINGS, true), settings, null);
	}

	/**
	 * All call logs of the type.
	 */
	public HomeCallLogsModel getCallLogs(ICallLogsManager.CallLogType callLogType) throws NetworkException, IOException {
		return get(url(PATH_CALL_LOGS + callLogType, true), HomeCallLogsModel.class);
	}

	/**
	 * Call logs of the type from the last given number of days; null when that period has none.
	 */
	public HomeCallLogsModel getCallLogs(ICallLogsManager.CallLogType callLogType, String days)
			throws NetworkException, IOException {
		return get(url(PATH_CALL_LOGS + callLogType, true, "days", days), HomeCallLogsModel.class);
	}

	/**
	 * Whether mobile call logs arrived since the given UTC time ("yyyy-MM-dd HH:mm:ss"), with the
	 * time to ask from next.
	 */
	public HomeCallLogsModel.NewCallLogsModel checkNewCallLogs(String since) throws NetworkException, IOException {
		return get(url(PATH_CALL_LOGS_NEW, true, "since", since), HomeCallLogsModel.NewCallLogsModel.class);
	}

	/**
	 * Uploads the contact, then its avatar, if any, under the id the server gave the contact.
	 */
	public void uploadContact(HomeUploadContactModel contact, HomeAvatarModel.Avatar avatar)
			throws NetworkException, IOException {
		HomeUploadContactModel uploaded = send(HttpRequest.HttpMethod.POST, url(PATH_CONTACTS, true), contact,
				HomeUploadContactModel.class);
		if (avatar != null && uploaded != null && uploaded.getContact() != null) {
			HomeAvatarModel body = new HomeAvatarModel();
			body.setAccessToken(mAccessToken);
			body.setAvatar(avatar);
			String path = PATH_CONTACT + encode(uploaded.getContact().getId()) + PATH_AVATAR;
			send(HttpRequest.HttpMethod.POST, url(path, false), body, null);
		}
	}

	public HomeVoicemailFoldersModel getVoicemailFolders() throws NetworkException, IOException {
		return get(url(PATH_VOICEMAIL_FOLDERS, true), HomeVoicemailFoldersModel.class);
	}

	/**
	 * One page of the folder's messages, newest first; pages count from 0.
	 */
	public HomeVoicemailMessagesModel getVoicemailsInFolder(String folderName, int page, int count)
			throws NetworkException, IOException {
		String path = PATH_VOICEMAIL_FOLDER + encode(folderName) + PATH_MESSAGES;
		return get(url(path, true, "page", String.valueOf(page), "count", String.valueOf(count)),
				HomeVoicemailMessagesModel.class);
	}

	/**
	 * Asks the message's download resource, as given in its url, for a URL the audio can be
	 * played from.
	 */
	public String getVoicemailUrlForDownload(String messageUrl) throws NetworkException, IOException {
		String url = messageUrl + (messageUrl.contains("?") ? "&" : "?") + PARAM_ACCESS_TOKEN + "=" + encode(mAccessToken);
		HomeVoicemailDownloadModel model = get(url, HomeVoicemailDownloadModel.class);
		return model == null ? null : model.getUrl();
	}

	public void markAsNew(ArrayList<VoicemailModel> messages, boolean isNew) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.POST, url(PATH_VOICEMAIL_MARK, true, "is_new", String.valueOf(isNew)),
				toUpdateModel(messages, null), null);
	}

	/**
	 * Messages outside Trash go to Trash; those in Trash are removed.
	 */
	public void deleteVoicemails(ArrayList<VoicemailModel> messages) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.POST, url(PATH_VOICEMAIL_DELETE, true), toUpdateModel(messages, null), null);
	}

	public void moveVoicemails(ArrayList<VoicemailModel> messages, String toFolder) throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.POST, url(PATH_VOICEMAIL_MOVE, true), toUpdateModel(messages, toFolder), null);
	}

	public void emptyTrash() throws NetworkException, IOException {
		send(HttpRequest.HttpMethod.POST, url(PATH_VOICEMAIL_EMPTY_TRASH, true), null, null);
	}

	/**
	 * The app's config; needs no token.
	 */
	public WebConfigModel getConfig() throws NetworkException, IOException {
		return get(url(PATH_CONFIG, false), WebConfigModel.class);
	}

	private HomeMessagesListToUpdateModel toUpdateModel(ArrayList<VoicemailModel> messages, String newFolder) {
		HomeMessagesListToUpdateModel model = new HomeMessagesListToUpdateModel();
		for (VoicemailModel message : messages) {
			HomeMessagesListToUpdateModel.HomeMessageToUpdate item = new HomeMessagesListToUpdateModel.HomeMessageToUpdate();
			item.setId(message.getWebId());
			item.setFolder(message.getFolderName());
			item.setNewFolder(newFolder);
			model.getMessages().add(item);
		}
		return model;
	}

	private <T> T get(String url, Class<T> answerType) throws NetworkException, IOException {
		return send(HttpRequest.HttpMethod.GET, url, null, answerType);
	}

	/**
	 * Sends the body, if any, as JSON and parses the answer into answerType, if given. An answer
	 * without a body gives null. Statuses of 400 and above throw.
	 */
	private <T> T send(HttpRequest.HttpMethod method, String url, Object body, Class<T> answerType)
			throws NetworkException, IOException {
		HttpRequest request = new HttpRequest(method);
		if (body != null) {
			// Built from UTF-8 bytes, whatever the platform's default charset.
			byte[] json = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
			request.setEntity(new JsonHttpEntity(new ByteArrayInputStream(json)));
		}
		try {
			request.execute(url);
		} catch (IOException e) {
			// The server was not reached: the screens are told why, the caller still gets e.
			INotificationManager notificationManager =
					(INotificationManager) ServiceManager.getInstance().getManager("notification");
			if (!SystemUtils.isNetworkAvailable(getContext())) {
				notificationManager.postNotification(SystemUtils.isAirplaneModeEnabled(getContext().getContentResolver())
						? INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR
						: INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR, null);
			} else {
				notificationManager.postNotification(INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR, null);
			}
			throw e;
		}

		HttpResponse response = request.getResponse();
		HttpEntity entity = response.getEntity();
		int status = response.getStatusCode();
		if (status >= 400) {
			throw createException(status, getErrorMessage(response));
		}

		T answer = null;
		if (answerType != null && entity != null && entity.getLength() > 0) {
			Reader reader = new InputStreamReader(entity.getInputStream(), StandardCharsets.UTF_8);
			answer = mGson.fromJson(reader, answerType);
		}
		return answer;
	}

	private static NetworkException createException(int status, String message) {
		switch (status) {
			case 400:
				return new Network400Exception(message);
			case 401:
				return new Network401Exception(message);
			case 404:
				return new Network404Exception(message);
			case 500:
				return new Network500Exception(message);
			case 503:
				return new Network503Exception(message);
			default:
				return new NetworkException(message);
		}
	}

	/**
	 * The "message" of a JSON error body, else the status line.
	 */
	private static String getErrorMessage(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity instanceof JsonHttpEntity && entity.getLength() > 0) {
			JsonElement json = JsonParser.parseReader(new InputStreamReader(entity.getInputStream(), StandardCharsets.UTF_8));
			if (json.isJsonObject() && json.getAsJsonObject().has("message")) {
				return json.getAsJsonObject().get("message").getAsString();
			}
		}
		return response.getStatusCode() + " " + response.getStatusMessage();
	}

	/**
	 * Base URL + path, then the name/value pairs and, when withToken, the access token as query
	 * parameters.
	 */
	private String url(String path, boolean withToken, String... nameValuePairs) throws IOException {
		StringBuilder url = new StringBuilder(getBaseUrl()).append(path);
		char separator = '?';
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			url.append(separator).append(nameValuePairs[i]).append('=').append(encode(nameValuePairs[i + 1]));
			separator = '&';
		}
		if (withToken) {
			url.append(separator).append(PARAM_ACCESS_TOKEN).append('=').append(encode(mAccessToken));
		}
		return url.toString();
	}

	/**
	 * The current account's web URL, else the default API URL preference, ending with "/".
	 */
	private String getBaseUrl() {
		AccountModel account = getCurrentAccount();
		String baseUrl = account != null ? account.getOomaUrl() : null;
		if (TextUtils.isEmpty(baseUrl)) {
			IPreferenceManager preferenceManager =
					(IPreferenceManager) ServiceManager.getInstance().getManager("preference");
			baseUrl = preferenceManager.getString(IPreferenceManager.KEY_DEFAULT_API_URL, "");
		}
		return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	private AccountModel getCurrentAccount() {
		IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
		return accountManager.getCurrentAccount();
	}

	private SharedPreferences getTokenPreferences() {
		return getContext().getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Encodes a query value or path segment; spaces become %20. A null value becomes "".
	 */
	private static String encode(String value) throws IOException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
}
