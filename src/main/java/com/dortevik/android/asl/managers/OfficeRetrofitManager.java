/*
 * Declares the Retrofit endpoints of a web API. The constants hold query-parameter names, path
 * placeholders and relative paths, and each method binds them to a typed Call that Retrofit
 * implements. Authentication uses two GET requests: the first carries time, hardware id, app id
 * and signature, and the second takes a request_token plus credentials, extension and signature.
 * The other calls, except the password reset, send a session token as the access_token query
 * parameter. Each returned Call still has to be executed or enqueued by the caller.
 */
package com.dortevik.android.asl.managers;

import com.dortevik.android.asl.models.webapi.ExtensionsModel;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase1Model;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase2Model;
import com.dortevik.android.asl.models.webapi.HomeCallLogsModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailDownloadModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailMessagesModel;
import com.dortevik.android.asl.models.webapi.OfficeExtensionPreferencesModel;
import com.dortevik.android.asl.models.webapi.OfficeMobileModel;
import com.dortevik.android.asl.models.webapi.OfficeNumberListModel;
import com.dortevik.android.asl.models.webapi.OfficeResetPassword;
import com.dortevik.android.asl.models.webapi.OfficeVoicemailsUpdateModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface that describe request to server
 */
public interface OfficeRetrofitManager {
    String SIGNATURE = "signature";
    String TIME = "time";
    String HARD_ID = "hard_id";
    String APP_ID = "app_id";
    String USERNAME = "username";
    String PASSWORD = "password";
    String REQUEST_TOKEN = "request_token";
    String FOLDER = "folder";
    String ACCESS_TOKEN = "access_token";
    String COUNT = "count";
    String START_IDX = "start_index";
    String ID = "id";
    String CREATED_FROM = "created_from";
    String CREATED_TO = "created_to";
    /**
     * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
     * drops any path segment the base URL has.
     */
    String EXT_LIST = "/v1/extensions";
    String EXTENSION = "extension";
    String GET_MOBILE = "/v1/extensions/{extension}/devices/mobile";
    String POST_MOBILE = "/v1/extensions/{extension}/devices";
    String AUTH_PHASE1 = "/v1/ooauth/request_token";
    String AUTH_PHASE2 = "/v1/sessions";
    String GET_VOICEMAILS = "/v1/biz/voicemail/messages/in_folder/{folder}";
    String DOWNLOAD_VOICEMAIL = "/v1/biz/voicemail/download_message/{id}";
    String UPDATE_VOICEMAILS = "/v1/biz/voicemail/messages";
    String GET_NUMBERS = "/v1/phone_numbers";
    String RESET_PASSWORD = "/v1/login/reset_password";
    /**
     * Unlike the other paths, this one ends with a slash, so call-log requests go to
     * "/v1/call_logs/".
     */
    String GET_CALL_LOGS = "/v1/call_logs/";
    /**
     * Serves both reading (GET) and writing (PUT) an extension's preferences.
     */
    String PREFERENCES = "/v1/extensions/{extension}";

    /**
     * All four values are query parameters. Retrofit leaves out a query parameter whose value is
     * null.
     */
    @GET(AUTH_PHASE1)
    Call<HomeAuthPhase1Model> authPhase1(
            @Query(TIME) String time,
            @Query(HARD_ID) String hard_id,
            @Query(APP_ID) String app_id,
            @Query(SIGNATURE) String signature);

    /**
     * The username, password and extension are sent as URL query parameters of a GET request, not
     * in a body.
     */
    @GET(AUTH_PHASE2)
    Call<HomeAuthPhase2Model> authPhase2(
            @Query(REQUEST_TOKEN) String request_token,
            @Query(USERNAME) String username,
            @Query(PASSWORD) String password,
            @Query(EXTENSION) String extension,
            @Query(SIGNATURE) String signature);

    @GET(GET_CALL_LOGS)
    Call<HomeCallLogsModel> getCallLogs(
            @Query(ACCESS_TOKEN) String session_token,
            @Query(CREATED_FROM) String created_from,
            @Query(CREATED_TO) String created_to);

    @GET(EXT_LIST)
    Call<ExtensionsModel> getExtensions(
            @Query(ACCESS_TOKEN) String session_token);

    @GET(GET_MOBILE)
    Call<OfficeMobileModel> getMobile(
            @Path(EXTENSION) String extension,
            @Query(ACCESS_TOKEN) String session_token);

    /**
     * start_index and count are primitive ints, so they are always sent, including a value of 0.
     */
    @GET(GET_VOICEMAILS)
    Call<HomeVoicemailMessagesModel> getVoicemails(
            @Path(FOLDER) String folder,
            @Query(ACCESS_TOKEN) String session_token,
            @Query(START_IDX) int start_index,
            @Query(COUNT) int count);

    /**
     * Retrofit URL-encodes the id before putting it into the "{id}" segment.
     */
    @GET(DOWNLOAD_VOICEMAIL)
    Call<HomeVoicemailDownloadModel> getVoicemailDownload(
            @Path(ID) String id,
            @Query(ACCESS_TOKEN) String session_token);

    @GET(GET_NUMBERS)
    Call<OfficeNumberListModel> getNumbers(
            @Query(ACCESS_TOKEN) String session_token);

    /**
     * The only call here without an access token. The body is serialized by the configured
     * converter, and the caller receives the raw ResponseBody.
     */
    @POST(RESET_PASSWORD)
    Call<ResponseBody> resetPassword(
            @Body OfficeResetPassword resetPassword);

    /**
     * POST goes to the devices collection, while updateMobile sends a PUT to ".../devices/mobile"
     * with the same model type.
     */
    @POST(POST_MOBILE)
    Call<ResponseBody> setMobile(
            @Path(EXTENSION) String extension,
            @Query(ACCESS_TOKEN) String session_token,
            @Body OfficeMobileModel mobileModel);

    @PUT(GET_MOBILE)
    Call<ResponseBody> updateMobile(
            @Path(EXTENSION) String extension,
            @Query(ACCESS_TOKEN) String session_token,
            @Body OfficeMobileModel mobileModel);

    @PUT(PREFERENCES)
    Call<ResponseBody> setPreferences(
            @Path(EXTENSION) String extension,
            @Query(ACCESS_TOKEN) String session_token,
            @Body OfficeExtensionPreferencesModel preferencesModel);

    @GET(PREFERENCES)
    Call<OfficeExtensionPreferencesModel> getPreferences(
            @Path(EXTENSION) String extension,
            @Query(ACCESS_TOKEN) String session_token);

    /**
     * A single PUT to the messages path carries the voicemail changes in the body.
     */
    @PUT(UPDATE_VOICEMAILS)
    Call<ResponseBody> updateVoicemail(
            @Query(ACCESS_TOKEN) String session_token,
            @Body OfficeVoicemailsUpdateModel voicemails);
}
