/*
 * Static helpers for device, network and build information, plus a few UI tasks: airplane-mode and
 * connectivity checks, user-agent and version strings, the device name, hiding the keyboard,
 * tinted drawables, store links and the ring-app dialog. initiateAppParams must run before
 * getVersionNode, isDeveloperNode or getHockeyAppKey, because it loads their static values from
 * the oomaversion.properties asset. The ring-app dialog overloads gather the current account's
 * calling mode and the call-forwarding preference for its number through ServiceManager. One
 * private method then decides whether a dialog is needed, and createRingAppDialog builds it.
 */
package com.dortevik.mobile.utilities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.accountprefs.CallForwardingPreferencesModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.fragments.PreferencesFragmentFactory;
import com.dortevik.mobile.ui.settings.PreferencesDetailsActivity;
import com.dortevik.mobile.ui.settings.SettingsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class SystemUtils {

    /**
     * Version node values that isDeveloperNode treats as pre-release builds.
     */
    public static final String NODE_ALPHA = "alpha";
    public static final String NODE_BETA = "beta";
    /**
     * Returned by getActiveTypeOfNetwork when no network is connected.
     */
    public static final int NO_NETWORK_TYPE = -1;

    /**
     * Loaded by initiateAppParams and null until that succeeds.
     */
    private static String sHockeyAppKey;
    private static String sVersionNode;

    @SuppressLint("NewApi")
    public static boolean isAirplaneModeEnabled(ContentResolver cr) {
        int airplaneModeState;
        // The airplane-mode setting moved from System to Global in API 17; both lookups return -1
        // when the setting is absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeState = Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, -1);
        } else {
            airplaneModeState = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, -1);
        }

        // Any value other than 0 counts as enabled, so a missing setting (-1) also reports
        // airplane mode as on.
        return airplaneModeState != 0;
    }

    /**
     * Detect if device is connected to the Internet
     * 
     * @param context
     * @return true if connected, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which reads as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Detect what is type of network that currently used
     * 
     * @param context
     * @return type of network: ConnectivityManager.TYPE_MOBILE
     *         ConnectivityManager.TYPE_WIFI or NO_NETWORK_TYPE
     */
    public static int getActiveTypeOfNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that exists but is not yet connected also yields NO_NETWORK_TYPE.
        return (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getType() : NO_NETWORK_TYPE;
    }

    public static String getUserAgent(Context context) {
        final String USER_AGENT = "Ooma-Mobile-%s-AndroidOS-%s";

        String versionName = null;
        String osVersion = Build.VERSION.RELEASE;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, versionName stays null and the user agent is still
            // built.
            Log.wtf(SystemUtils.class.getName(), "Cannot find registered package for running application.");
        }

        // Locale.US keeps the formatting independent of the device locale. For example, version
        // 2.3 on release 7.0 puts 2.3 and then 7.0 into the two %s slots, and a failed lookup
        // prints "null" in place of the version.
        return String.format(Locale.US, USER_AGENT, versionName, osVersion);
    }

    /**
     * Version node read from oomaversion.properties.
     * Possible values:
     *
     * <ul>
     * <li>alpha</li>
     * <li>beta</li>
     * <li>{@code null} - development build</li>
     * </ul>
     */
    public static String getVersionNode() {
        // This only warns; callers still get null if initiateAppParams has not run or failed, or
        // if the property is missing.
        if (sVersionNode == null) {
            OomaLog.w("VersionNode is null. Need to initialize application parameters! See initiateAppParams()");
        }
        return sVersionNode;
    }

    public static boolean isDeveloperNode() {

        final String releaseVersion = getVersionNode();

        // Null or empty, alpha and beta all count as developer builds; any other node value, such
        // as "release", returns false.
        return TextUtils.isEmpty(releaseVersion) || NODE_ALPHA.equals(releaseVersion) || NODE_BETA.equals(releaseVersion);
    }

    /**
     * Get display name and code
     * @param context
     * @return Display name and code.
     */
    public static String getVersionCode(Context context) {
        final String VERSION_NAME_FORMAT = "%s (%s)";
        String versionName = "";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Produces "name (code)"; for example, versionName 1.4 with versionCode 57 gives "1.4
            // (57)". The result stays empty if the package lookup fails.
            versionName = String.format(VERSION_NAME_FORMAT, info.versionName, info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(SystemUtils.class.getName(), "Cannot find registered package for running application.");
        }
        return versionName;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This prefix test is case-sensitive. When the model already begins with the manufacturer,
        // only the model is used, so the maker is not repeated: manufacturer "maker" with model
        // "maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input becomes an empty string; otherwise only the first character is
        // upper-cased and the rest is kept as it is.
        if (TextUtils.isEmpty(s)) {
            s = "";
        } else {
            char first = s.charAt(0);
            if (!Character.isUpperCase(first)) {
                s = Character.toUpperCase(first) + s.substring(1);
            }
        }
        return s;
    }

    /**
     * Get hockeyapp key specified in oomaversion.properties
     */
    public static String getHockeyAppKey() {
        // Warns but still returns null until initiateAppParams has loaded the key.
        if (sHockeyAppKey == null) {
            OomaLog.w("AppNode is null. Need to initialize application parameters! See initiateAppParams()");
        }
        return sHockeyAppKey;
    }

    /**
     * Initialize application parameters such as Version Node and
     * Hockeyapp Key that are contained in oomaversion.properties
     * @param context The context of the application.
     */
    public static void initiateAppParams(Context context) {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();

        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream inputStream = assetManager.open("oomaversion.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);

            // A key absent from the file leaves its field null.
            sVersionNode = properties.getProperty("ooma_release_version");
            sHockeyAppKey = properties.getProperty("hockeyapp_key");

            System.out.println("properties: " + properties);
            System.out.println("version_node: " + sVersionNode);
            System.out.println("hockeyapp_id: " + sHockeyAppKey);

        } catch (IOException e) {
            // On a read failure the static fields keep their previous values, which are null on a
            // first call.
            System.err.println("Failed to open microlog property file");
        }
    }

    /**
     * Hide input keyboard without focusing on special item
     * @param token From any of the {@link android.view.View} which should hide keyboard. Normally it is View with current focus. 
     */
    public static void hideKeyboard(IBinder token, Context context) {
        // A null context is ignored; flag 0 places no condition on hiding the keyboard.
        if (context != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(token, 0);
        }
    }

    public static Drawable getColorizedDrawable(Context context, int iconId, int colorId) {
        Drawable drawable = ContextCompat.getDrawable(context, iconId);
        // wrap() lets tinting work on older APIs, and mutate() gives this drawable its own state,
        // so the tint does not spread to other users of the same resource.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable.mutate(), ContextCompat.getColor(context, colorId));

        return drawable;
    }

    /**
     * Get configured ring app dialog fragment. If no conditions to show dialog in given context, returns null.
     * 
     * @param context in which the dialog is shown.
     * @return DialogFragment if ring app dialog should be shown or null if it should not be shown.
     */
    public static MaterialDialogFragment getRingAppDialog(Context context) {
        // Reads the current account's calling mode and the main number's ring-app forwarding flag,
        // then hands the decision to the private overload.
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();
        AccountModel.CallMode curCallingMode = accountModel.getCallingMode();
        boolean ringAppIsEnabled = getCallForwardPreferenceForMainNumber().isRingMobileApp();

        return getRingAppDialog(context, ringAppIsEnabled, curCallingMode);
    }

    /**
     * Takes the calling mode from the caller and looks up only the ring-app flag.
     */
    public static MaterialDialogFragment getRingAppDialog(Context context, AccountModel.CallMode callMode) {
        boolean ringAppIsEnabled = getCallForwardPreferenceForMainNumber().isRingMobileApp();

        return getRingAppDialog(context, ringAppIsEnabled, callMode);
    }

    public static MaterialDialogFragment getRingAppDialog(Context context, boolean ringAppIsEnabled) {
        // Takes the ring-app flag from the caller and looks up only the current calling mode.
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();
        AccountModel.CallMode curCallingMode = accountModel.getCallingMode();

        return getRingAppDialog(context, ringAppIsEnabled, curCallingMode);
    }

    private static MaterialDialogFragment getRingAppDialog(Context context, boolean ringAppIsEnabled, AccountModel.CallMode callMode) {
        String messageStr = null;
        Intent detailsIntent = null;

        // Only two cases need a dialog. Ring-app forwarding on with mode OUTBOUND points to the
        // settings screen; forwarding off with mode INBOUND or INBOUND_AND_OUTBOUND points to the
        // call-forward preferences. Any other pairing, such as enabled with INBOUND or disabled
        // with OUTBOUND, leaves messageStr null and returns null.
        if (ringAppIsEnabled) {
            if (callMode == AccountModel.CallMode.OUTBOUND) {
                messageStr = context.getString(R.string.ring_app_open_mode_settings_dlg_msg);
                detailsIntent = new Intent(context, SettingsActivity.class);
            }
        } else if (callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND || callMode == AccountModel.CallMode.INBOUND) {
            messageStr = context.getString(R.string.ring_app_open_callforward_settings_dlg_msg);
            detailsIntent = new Intent(context, PreferencesDetailsActivity.class);
            // Tells PreferencesDetailsActivity which preference fragment to show.
            detailsIntent.putExtra("preferences_fragment", PreferencesFragmentFactory.CALL_FORWARD_TAG);
        }

        // Callers must treat null as meaning that no dialog is needed.
        return messageStr != null ? createRingAppDialog(context, messageStr, detailsIntent) : null;
    }

    private static MaterialDialogFragment createRingAppDialog(final Context context, String message, final Intent detailsIntent) {
        MaterialDialogFragment.OnClickDialogListener positiveButtonListener = null;

        // Without an intent no listener is attached. On the getRingAppDialog path the intent is
        // set whenever a message is, so that path always gets a listener.
        if (detailsIntent != null) {

            positiveButtonListener = new MaterialDialogFragment.OnClickDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    // Starts the target screen before dismissing, then records that the user chose
                    // to change the setting; the negative button records false instead.
                    context.startActivity(detailsIntent);
                    dialog.dismiss();

                    AnalyticsHelper.trackEnableMultiRingAction(true);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    dialog.dismiss();

                    AnalyticsHelper.trackEnableMultiRingAction(false);
                }
            };
        }

        MaterialDialogFragment enableForwardingDialog = MaterialDialogFragment.createDialog(
                context.getString(R.string.ring_app_dialog_title),
                message,
                context.getString(R.string.change),
                context.getString(R.string.close),
                positiveButtonListener);

        // The dialog is not cancelable, so it closes only through its buttons.
        enableForwardingDialog.setCancelable(false);

        return enableForwardingDialog;
    }
    
    private static CallForwardingPreferencesModel getCallForwardPreferenceForMainNumber() {
        IAccountPreferencesManager accountPreferencesManager = (IAccountPreferencesManager) ServiceManager
                .getInstance().getManager("account_prefs");
        
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();
        // Index 1 of the formatted login numbers is the key used for the call-forwarding lookup,
        // so the array must have at least two entries.
        String[] formatedAccountNumbers = ContactUtils.getFormatedNumbers(accountModel.getLogin());

        String currentAccountNumber = formatedAccountNumbers[1];

        return accountPreferencesManager.getCallForwardingPreferencesLocal(currentAccountNumber);
    }

    public static void showAppByPackageName(Context context, String packageName) {
        // Tries the market: URI first; NEW_TASK lets the activity start from a non-activity
        // context.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app handles the market URI, falls back to the web page for the same package id.
        if (!com.dortevik.android.asl.utils.SystemUtils.startExternalActivity(context, intent)) {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            showAppByUrl(context, url);
        }
    }

    public static void showAppByUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When nothing can open the URL, a short toast is shown instead.
        if (!com.dortevik.android.asl.utils.SystemUtils.startExternalActivity(context, intent)) {
            Toast.makeText(context, R.string.login_no_apps_to_view_message, Toast.LENGTH_SHORT).show();
        }
    }
}
