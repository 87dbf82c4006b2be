/*
 * Shows one voicemail passed in the launching intent, streams its audio, and lets the user play,
 * pause, seek, pick an audio route, call back, mark it new or heard, move it or delete it.
 * Playback starts with an asynchronous request for a download URL. The URL comes back as a
 * notification, which creates the media player; the player's state callbacks then gate
 * startPlayback through mIsPlayerPrepared and the play button's selected state. The audio route is
 * kept in mCurrentAudioSource, which the route popup and headset or bluetooth events update and
 * which startPlayback reads to configure the stream; a bluetooth route that is not yet connected
 * parks playback in mIsWaitingToPlay until a connection callback arrives. Voicemail actions are
 * asynchronous manager calls, and their completion notifications update the UI or finish the
 * activity.
 */
package com.dortevik.mobile.ui.voicemails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager.AudioOutput;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.ProximityActivity;
import com.dortevik.mobile.ui.fab.FABProgress;
import com.dortevik.mobile.ui.voicemails.player.IOomaMediaPlayer;
import com.dortevik.mobile.ui.voicemails.player.OomaMediaPlayer;
import com.dortevik.mobile.utilities.BitmapUtils;
import com.dortevik.mobile.utilities.CallHelper;
import com.dortevik.mobile.utilities.DateUtils;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.SystemUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for clicks, the route popup, the seek bar, player callbacks,
 * notifications and audio manager events, so every callback runs on this instance and shares the
 * fields below.
 */
public class VoicemailPlayerActivity extends ProximityActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        PopupMenu.OnDismissListener,
        SeekBar.OnSeekBarChangeListener,
        OomaMediaPlayer.MediaPlayerListener,
        INotificationManager.NotificationObserver,
        IOomaAudioManager.AudioManagerEventsListener {
    /**
     * Saved-state keys for the seek bar's maximum and position, both in milliseconds.
     */
    private static final String MAX_PROGRESS_KEY = "max_progress";
    private static final String RESTORED_PROGRESS_KEY = "restored_progress";
    /**
     * Milliseconds between the player reporting ready and mIsPlayerPrepared being set, during
     * which the progress circle stays visible.
     */
    private static final int AFTER_PREPARING_DELAY = 1000;
    private static final String TIME_ZERO = "00:00";
    /**
     * Zero-padded minutes and seconds; minutes are not wrapped into hours, so 3600 seconds formats
     * as "60:00".
     */
    private static final String TIME_FORMAT = "%02d:%02d";

    /**
     * Layer alpha values for the audio button's LayerDrawable: 255 is fully opaque and 0 fully
     * transparent.
     */
    private static final int VISIBLE = 255;
    private static final int HIDDEN = 0;
    /**
     * Intent extra key holding the Parcelable VoicemailModel; without it onCreate skips
     * initVoicemailData and mVoicemailData stays null.
     */
    public static final String VOICEMAIL_DATA = "voicemail_data";

    /**
     * Created on the main thread in onCreate, so the delayed runnable in onPlayerReady runs on the
     * UI thread.
     */
    private Handler mHandler;
    private ImageButton mAudioButton;
    private ImageButton mButtonMoveToTrash;
    private TextView mCurrentTime;
    private SeekBar mSeekBar;
    private FloatingActionButton mFABPlayPause;
    private FABProgress mFABProgress;
    private Button mMarkAsHeardOrNew;
    private ImageView mPhotoView;
    /**
     * The shown voicemail, changed in place by setContactData (lookup key, name) and
     * onVoicemailMarked (new flag).
     */
    private VoicemailModel mVoicemailData;
    private ActionBar mActionBar;
    /**
     * Null until the download URL arrives, and set back to null by onError so the next play
     * recreates it.
     */
    private IOomaMediaPlayer mPlayer;
    /**
     * True while the user drags the seek bar; onCompletion uses it to restart playback instead of
     * resetting to the start.
     */
    private boolean mIsSeekBarChanging;
    /**
     * Tinted default avatar, created lazily by getNoImageBitmap and recycled in onDestroy.
     */
    private Bitmap mNoImageBitmap;

    // To play voicemail when bluetooth is connected
    private boolean mIsWaitingToPlay;

    /**
     * Set only by the delayed runnable in onPlayerReady and cleared in onError; while false,
     * startPlayback shows the progress circle instead of playing.
     */
    private boolean mIsPlayerPrepared;
    /**
     * Empty until VOICEMAIL_GET_DOWNLOAD_URL arrives; while empty, a play click asks for the URL
     * again instead of playing.
     */
    private String mMp3Url;
    /**
     * Current route (PHONE, SPEAKER or BLUETOOTH); startPlayback turns it into the speaker and
     * bluetooth flags of the audio stream.
     */
    private AudioOutput mCurrentAudioSource;
    /**
     * Armed when playback starts and disarmed when the mark button is clicked; onBufferingUpdate
     * consumes it so a new voicemail is marked heard at most once per arming.
     */
    private boolean mIsNeedAutoMark;
    /**
     * Kept in a field so the target stays strongly reachable while Picasso loads the contact
     * photo.
     */
    private final Target mBitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The loaded photo is blended with the primary color before it is shown.
            mPhotoView.setImageBitmap(BitmapUtils.applyBlendingModeForPicture(VoicemailPlayerActivity.this, bitmap, R.color.primary));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Shows the tinted default avatar while the photo loads.
            mPhotoView.setImageBitmap(getNoImageBitmap());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the voice-call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.activity_voicemail_player);

        mHandler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.voicemail_player_toolbar);

        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null)
            mActionBar.setDisplayHomeAsUpEnabled(true);

        mFABPlayPause = (FloatingActionButton) findViewById(R.id.fab_play_pause);
        mFABPlayPause.setOnClickListener(this);
        mFABProgress = (FABProgress) findViewById(R.id.fabProgressCircle);

        mAudioButton = (ImageButton) findViewById(R.id.btn_voicemail_audio);
        mAudioButton.setOnClickListener(this);

        findViewById(R.id.btn_callback).setOnClickListener(this);
        findViewById(R.id.btn_move_to_folder).setOnClickListener(this);
        mButtonMoveToTrash = (ImageButton) findViewById(R.id.btn_delete);
        mButtonMoveToTrash.setOnClickListener(this);
        mMarkAsHeardOrNew = (Button) findViewById(R.id.mark_as_new);
        mMarkAsHeardOrNew.setOnClickListener(this);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mCurrentTime.setText(TIME_ZERO);

        // Observers are registered before initVoicemailData issues the URL request, so the reply
        // notification has a listener.
        registerObservers();

        // Title, seek bar range, date, photo and URL request are all set up only when the extra is
        // present.
        if (getIntent().hasExtra(VOICEMAIL_DATA)) {
            mVoicemailData = getIntent().getParcelableExtra(VOICEMAIL_DATA);
            initVoicemailData();
        }
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        // The icon and mCurrentAudioSource use the same headset check: BLUETOOTH if a headset is
        // connected, otherwise PHONE.
        setAudioBtn(audioManager.isHeadsetConnected() ? AudioOutput.BLUETOOTH : AudioOutput.PHONE);
        mCurrentAudioSource = audioManager.isHeadsetConnected() ? AudioOutput.BLUETOOTH : AudioOutput.PHONE;
    }

    /**
     * Must stay in step with unregisterObservers, which removes the same seven types in onDestroy.
     */
    private void registerObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");

        notificationManager.registerObserver(NotificationType.VOICEMAIL_GET_DOWNLOAD_URL, this);
        notificationManager.registerObserver(NotificationType.VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR, this);
        notificationManager.registerObserver(NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD, this);
        notificationManager.registerObserver(NotificationType.VOICEMAIL_DELETE, this);
        notificationManager.registerObserver(NotificationType.VOICEMAIL_MOVE, this);
        notificationManager.registerObserver(NotificationType.GSM_CALL_ARRIVED, this);
        notificationManager.registerObserver(NotificationType.OOMA_CALL_STARTED, this);
    }

    private void unregisterObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");

        notificationManager.unregisterObserver(NotificationType.VOICEMAIL_GET_DOWNLOAD_URL, this);
        notificationManager.unregisterObserver(NotificationType.VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD, this);
        notificationManager.unregisterObserver(NotificationType.VOICEMAIL_DELETE, this);
        notificationManager.unregisterObserver(NotificationType.VOICEMAIL_MOVE, this);
        notificationManager.unregisterObserver(NotificationType.GSM_CALL_ARRIVED, this);
        notificationManager.unregisterObserver(NotificationType.OOMA_CALL_STARTED, this);
    }

    @Override
    protected void onStart() {
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        // Added on every onStart; onStop removes it only when the screen is not proximity-blanked
        // and no call is active.
        audioManager.addAudioManagerEventsListener(this);
        // Track analytics page for voicemail detail
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Voicemail Detail");

        // Track event to open voicemail
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("Voicemail")
                .withAction("Open Voicemail")
                .create());
        super.onStart();
    }

    @Override
    protected void onStop() {
        IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");

        // While the screen is off by proximity or a cellular or app call is active, the listener
        // stays attached so route events still reach the stopped activity.
        if (!mIsProximityActive && !callManager.isActiveGSMCall() && !callManager.isActiveOomaCall()) {
            oomaAudioManager.removeAudioManagerEventsListener(this);
        }

        super.onStop();
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        // Stays false for the voicemail and call types handled here; the network, contact and
        // other types return whatever the superclass returns.
        boolean res = false;
        if (notificationType == NotificationType.VOICEMAIL_GET_DOWNLOAD_URL) {
            onVmUrlLoaded(data);
        } else if (notificationType == NotificationType.VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR) {
            onVmUrlLoadingError();
        } else if (notificationType == NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR
                || notificationType == NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR
                || notificationType == NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR) {
            // The superclass handles the error first, and then the play button is reset if no URL
            // was obtained.
            res = super.onNotificationReceived(notificationType, data);
            onNetworkError();
        } else if (notificationType == NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD) {
            onVoicemailMarked();
        } else if (notificationType == NotificationType.VOICEMAIL_DELETE) {
            onVoicemailDeleted();
        } else if (notificationType == NotificationType.VOICEMAIL_MOVE) {
            onVoicemailMoved();
        } else if (notificationType == NotificationType.GSM_CALL_ARRIVED || notificationType == NotificationType.OOMA_CALL_STARTED) {
            // An arriving cellular call or a starting app call pauses playback and detaches the
            // audio listener, so route changes during the call no longer reach this screen.
            pausePlayback();
            IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
            oomaAudioManager.removeAudioManagerEventsListener(this);
        } else if (notificationType == NotificationType.CONTACT_UPDATED) {
            res = super.onNotificationReceived(notificationType, data);
            // A contact change refreshes the title and photo from the contacts lookup.
            setContactData();
        } else {
            res = super.onNotificationReceived(notificationType, data);
        }
        return res;
    }

    private void onVmUrlLoaded(Bundle data) {
        OomaLog.d("VMStream: VOICEMAIL_GET_DOWNLOAD_URL");
        // The URL is read from the "data" key; if it is null or empty, no player is created and
        // the next play click requests it again.
        mMp3Url = data.getString("data");
        if (!TextUtils.isEmpty(mMp3Url)) {
            OomaLog.d("VMStream: onNotificationReceived: Start preparing Audio");
            // Creating the player starts preparation; its onStateChanged callbacks drive playback
            // from here.
            mPlayer = OomaMediaPlayer.getInstance(VoicemailPlayerActivity.this, mMp3Url, VoicemailPlayerActivity.this);
        }
    }

    private void onVmUrlLoadingError() {
        OomaLog.d("VMStream: VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR");
        MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(getString(R.string.failed_to_get_vm_url),
                getString(R.string.ok), null);
        dialog.show(getSupportFragmentManager());
        // Deselecting the button means the next click, with mMp3Url still empty, requests the URL
        // again.
        mFABPlayPause.setSelected(false);
    }

    private void onNetworkError() {
        OomaLog.d("VMStream: WEB_REQUEST_ERROR");
        // The button is reset only while no URL is known; once a URL exists, a failed web request
        // leaves the play state alone.
        if (TextUtils.isEmpty(mMp3Url)) mFABPlayPause.setSelected(false);
    }

    @Override
    public void onClick(final View view) {
        // The toggled state, the inverse of the view's current selection; only the play and audio
        // buttons use it.
        final boolean isSelected = !view.isSelected();
        switch (view.getId()) {
            case R.id.fab_play_pause: {
                onPlayPauseButtonClicked(isSelected);
                break;
            }
            case R.id.btn_callback: {
                //Track call from vm event
                ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
                loggerManager.trackAnalyticsEvent(new Event.Builder()
                        .withCategory("Outgoing Call Attempt")
                        .withAction("Call from Voicemail Attempt")
                        .create());
                // Calls back the number the voicemail came from.
                CallHelper.makeCall(this, mVoicemailData.getRemoteNumber());
                break;
            }
            case R.id.btn_voicemail_audio: {
                // The button stays selected while the route popup is open; onMenuItemClick and
                // onDismiss clear it.
                view.setSelected(isSelected);
                onSpeakerCheckedChanged(isSelected);
                break;
            }
            case R.id.btn_move_to_folder: {
                showChooseFolderDialog();
                break;
            }
            case R.id.btn_delete: {
                onMoveToTrashClicked();
                break;
            }
            case R.id.mark_as_new: {
                // Disarms auto-marking, so a later buffering update does not undo the user's
                // choice.
                mIsNeedAutoMark = false;
                // Asks for the opposite of the current flag; the label and local flag change only
                // when VOICEMAIL_MARK_AS_NEW_OR_HEARD arrives.
                onMarkClicked(!mVoicemailData.getIsNew());
            }
        }
    }

    private void onSpeakerCheckedChanged(final boolean isEnable) {
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        // With a headset, the three-way popup picks the route; otherwise the toggle switches
        // straight between speaker (selected) and earpiece.
        if (audioManager.isHeadsetConnected()) {
            showAudioModePopup();
        } else {
            mCurrentAudioSource = isEnable ? AudioOutput.SPEAKER : AudioOutput.PHONE;
            audioManager.setSpeaker(isEnable);
        }
    }

    private void onPlayPauseButtonClicked(boolean isSelected) {
        // Without a network, a dialog is shown and the button keeps its old state.
        if (!isValidConnection()) return;
        mFABPlayPause.setSelected(isSelected);
        // With no URL yet, it is requested; playback then waits for the URL, for onPlayerReady,
        // and for the button to still be selected.
        if (TextUtils.isEmpty(mMp3Url)) {
            requestMp3Url();
        } else {
            if (isSelected) {
                OomaLog.d("VMStream: onPlayPauseButtonClicked");
                // Starting or resuming playback; the analytics event is sent even if startPlayback
                // only shows progress or waits for bluetooth.
                startPlayback();
                // Track event to play voicemail
                ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
                loggerManager.trackAnalyticsEvent(new Event.Builder()
                        .withCategory("Voicemail")
                        .withAction("Play Voicemail")
                        .create());
            } else {
                pausePlayback();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        // Returns true for every item, so all options-menu selections are consumed here.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        // Clears the selected look set when the popup was opened from onClick.
        mAudioButton.setSelected(false);

        switch (id) {
            case R.id.audio_mode_earpiece: {
                setAudioBtn(AudioOutput.PHONE);
                setPhoneSpeaker(false);
                break;
            }
            case R.id.audio_mode_speaker: {
                setAudioBtn(AudioOutput.SPEAKER);
                setPhoneSpeaker(true);
                break;
            }
            case R.id.audio_mode_bluetooth: {
                setAudioBtn(AudioOutput.BLUETOOTH);
                setBluetoothSpeaker();
                break;
            }
        }
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        mAudioButton.setSelected(false);
    }

    private void setPhoneSpeaker(boolean enabled) {
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        // Bluetooth is stopped only if it was the active route and the headset is still connected.
        if (mCurrentAudioSource == AudioOutput.BLUETOOTH && audioManager.isHeadsetConnected()) {
            audioManager.stopBluetooth();
        }

        audioManager.setSpeaker(enabled);
        // For example, enabled false gives PHONE and enabled true gives SPEAKER.
        mCurrentAudioSource = enabled ? AudioOutput.SPEAKER : AudioOutput.PHONE;
    }

    private void setBluetoothSpeaker() {
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        audioManager.startBluetooth();
        mCurrentAudioSource = AudioOutput.BLUETOOTH;
    }

    /**
     * A new voicemail shows "mark as heard" in the accent color; a heard one shows "mark as new"
     * in its own color.
     */
    private void setIsNewTextAndColor(boolean isNew) {
        mMarkAsHeardOrNew.setText(isNew ? getString(R.string.vmplay_mark_as_heard) : getString(R.string.vmplay_mark_as_new));
        mMarkAsHeardOrNew.setTextColor(isNew ? ContextCompat.getColor(this, R.color.accent) : ContextCompat.getColor(this, R.color.voicemail_mark_as_new_color));
    }

    @Override
    protected void onPause() {
        ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");

        // If Screen turn off don't stop player
        if (!mIsProximityActive && !callManager.isActiveGSMCall() && !callManager.isActiveOomaCall()) {
            OomaLog.d("onPause with no proximity and no active calls - pause playback");
            // The progress circle is hidden too, because a pending ready callback would otherwise
            // leave it showing.
            pausePlayback();
            mFABProgress.hide();
        }
        super.onPause();
    }

    private void initVoicemailData() {
        // The title starts as the model's sender name; setContactData may replace it with the
        // contact's name.
        mActionBar.setTitle(mVoicemailData.getVisibleSenderName());

        // Voicemails already in the "Trash" folder hide the delete button; the comparison is
        // case-sensitive.
        if (mVoicemailData.getFolderName().equals("Trash")) {
            mButtonMoveToTrash.setVisibility(View.GONE);
        }
        // Duration must parse as an integer number of seconds; for example "42" gives 42000 ms as
        // the seek bar maximum and "00:42" as the time left.
        int maxMillis = Integer.valueOf(mVoicemailData.getDuration()) * 1000;
        mSeekBar.setMax(maxMillis);

        final TextView vmDateLeft = (TextView) findViewById(R.id.time_left);
        vmDateLeft.setText(getFormatedTime(maxMillis));

        final TextView vmDateView = (TextView) findViewById(R.id.voicemail_date);
        // The date string is parsed as a long and passed to the shared voicemail date formatter.
        vmDateView.setText(DateUtils.getInstance().getDateFormatVmPlay().format(Long.valueOf(mVoicemailData.getDate())));
        setIsNewTextAndColor(mVoicemailData.getIsNew());

        // mPhotoView is assigned only here, so setContactData does nothing when called before this
        // point.
        mPhotoView = (ImageView) findViewById(R.id.contactPicture);
        setContactData();

        // The URL is requested at once so the player can prepare before the user presses play.
        requestMp3Url();
    }

    private void setContactData() {

        if (mPhotoView != null) {
            IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");

            // When several contacts share the number, the first match supplies the lookup key and
            // name.
            ArrayList<ContactModel> contactModels = contactsManager.getContactsByNumber(mVoicemailData.getRemoteNumber(), true);

            if (contactModels != null && !contactModels.isEmpty()) {
                ContactModel contactModel = contactModels.get(0);
                mVoicemailData.setSenderLookupKey(contactModel.getLookupKey());
                mVoicemailData.setVisibleSenderName(contactModel.getName());
            }

            // The visible name goes through number formatting, so a sender with no contact is
            // shown as a formatted number.
            mActionBar.setTitle(ContactUtils.formatNumber(mVoicemailData.getVisibleSenderName()));
            final String contactLookupKey = mVoicemailData.getSenderLookupKey();
            // With a lookup key, the photo is loaded from the contacts lookup URI into
            // mBitmapTarget; without one, the tinted default avatar is shown.
            if (!TextUtils.isEmpty(contactLookupKey)) {
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
                Picasso.with(getApplicationContext()).load(contactUri).into(mBitmapTarget);
            } else {
                mPhotoView.setImageBitmap(getNoImageBitmap());
            }
        }
    }

    private Bitmap getNoImageBitmap() {
        // Decoded and tinted once, then reused for placeholders and contacts without photos.
        if (mNoImageBitmap == null) {
            Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_image);
            mNoImageBitmap = BitmapUtils.applyBlendingModeForPicture(this, defaultAvatar, R.color.primary);
        }
        return mNoImageBitmap;
    }

    private void requestMp3Url() {
        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // The result comes back asynchronously as a URL or network-error notification, handled in
        // onNotificationReceived.
        voicemailManager.getVoicemailUrlForDownloadAsync(mVoicemailData.getUrl());
    }

    private void showChooseFolderDialog() {
        final ChooseFolderDialog newFragment = new ChooseFolderDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.vm_move_to_title));
        newFragment.setArguments(bundle);
        // Issues the move and closes the dialog; the activity finishes later, when VOICEMAIL_MOVE
        // is received.
        newFragment.setmResultListener(new ChooseFolderDialog.OnFolderChosenListener() {
            @Override
            public void OnFolderChosen(String folderName) {
                onMoveToFolderClicked(folderName);
                newFragment.dismiss();
            }
        });
        newFragment.show(getSupportFragmentManager(), ChooseFolderDialog.class.getSimpleName());
    }

    private void setAudioBtn(final AudioOutput oomaAudio) {
        // The button background must be a LayerDrawable with the more-indicator, speakerphone,
        // phone and bluetooth layer ids.
        LayerDrawable selectorDrawable = (LayerDrawable) mAudioButton.getBackground();
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        boolean isHeadsetConnected = audioManager.isHeadsetConnected();
        // The more indicator shows only with a headset connected, which is also when a click opens
        // the route popup.
        if (isHeadsetConnected) {
            selectorDrawable.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(VISIBLE);
        } else {
            selectorDrawable.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(HIDDEN);
        }

        switch (oomaAudio) {
            case SPEAKER: {
                selectorDrawable.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(VISIBLE);
                selectorDrawable.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
                selectorDrawable.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
                break;
            }
            case BLUETOOTH: {
                selectorDrawable.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(VISIBLE);
                selectorDrawable.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(HIDDEN);
                selectorDrawable.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
                break;
            }
            // Covers PHONE: with a headset the phone layer is visible; without one the
            // speakerphone layer is visible and the phone layer hidden.
            default: {
                selectorDrawable.findDrawableByLayerId(R.id.phoneItem).setAlpha(isHeadsetConnected ? VISIBLE : HIDDEN);
                selectorDrawable.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(isHeadsetConnected ? HIDDEN : VISIBLE);
                selectorDrawable.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
                break;
            }
        }
    }

    private void showAudioModePopup() {
        // Anchored to the audio button, with this activity handling item clicks and dismissal.
        PopupMenu popupMenu = new PopupMenu(VoicemailPlayerActivity.this, mAudioButton);
        getMenuInflater().inflate(R.menu.menu_audio_mode, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.setOnDismissListener(this);
        popupMenu.show();
    }

    @Override
    public void onHeadsetConnected() {
        // A newly connected headset switches the route to bluetooth right away.
        setAudioBtn(AudioOutput.BLUETOOTH);
        setBluetoothSpeaker();
    }

    @Override
    public void onHeadsetDisconnected() {
        // When the headset disconnects, the route falls back to the earpiece.
        setPhoneSpeaker(false);
        setAudioBtn(AudioOutput.PHONE);
    }

    @Override
    public void onBluetoothAudioConnected() {
        setAudioBtn(AudioOutput.BLUETOOTH);
        mCurrentAudioSource = AudioOutput.BLUETOOTH;
        // Resumes playback that startPlayback deferred while waiting for the bluetooth link.
        if (mIsWaitingToPlay) {
            ASLog.d("Bluetooth is now connected, now we can play VM");
            mIsWaitingToPlay = false;
            startPlayback();
        }

    }

    @Override
    public void onBluetoothConnectionFailed() {
        // If bluetooth fails, the route falls back to the earpiece, so deferred playback goes
        // through the phone.
        setPhoneSpeaker(false);
        setAudioBtn(AudioOutput.PHONE);
        ASLog.d("Bluetooth connection failed, default speaker will be used for playing");
        Toast.makeText(getApplicationContext(), R.string.bluetooth_failed, Toast.LENGTH_SHORT).show();
        // Bluetooth is now failed, so we will play VM by default speaker
        if (mIsWaitingToPlay) {
            mIsWaitingToPlay = false;
            startPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // The proximity sensor is unregistered here only when a player was created.
        if (mPlayer != null) {
            mPlayer.release();
            unregisterSensor();
        }
        if (mNoImageBitmap != null) {
            // The cached avatar is recycled here, after which nothing in this activity draws it.
            mNoImageBitmap.recycle();
            mNoImageBitmap = null;
        }
        unregisterObservers();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are in milliseconds, taken from the seek bar.
        outState.putInt(RESTORED_PROGRESS_KEY, mSeekBar.getProgress());
        outState.putInt(MAX_PROGRESS_KEY, mSeekBar.getMax());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        int restoredProgress = savedInstanceState.getInt(RESTORED_PROGRESS_KEY);
        int maxProgress = savedInstanceState.getInt(MAX_PROGRESS_KEY);
        // A zero maximum is ignored, keeping the one initVoicemailData set; a zero position leaves
        // the "00:00" label from onCreate.
        if (maxProgress != 0)
            mSeekBar.setMax(maxProgress);
        if (restoredProgress > 0) {
            mSeekBar.setProgress(restoredProgress);
            mCurrentTime.setText(getFormatedTime(restoredProgress));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startPlayback() {
        // With a URL but no player (for example after onError released it), only a new player is
        // created; onPlayerReady later calls this again if the button is still selected.
        if (mPlayer == null && !TextUtils.isEmpty(mMp3Url)) {
            mPlayer = OomaMediaPlayer.getInstance(VoicemailPlayerActivity.this, mMp3Url, VoicemailPlayerActivity.this);
        } else {
            if (mIsPlayerPrepared) {
                // The proximity sensor is registered before playback so the screen can blank near
                // the ear.
                registerSensor();
                if (!mPlayer.isPlaying()) {
                    OomaLog.d("VMStream: start Playback");

                    IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");

                    boolean isBluetooth = AudioOutput.BLUETOOTH.equals(mCurrentAudioSource);
                    // The speaker and bluetooth flags come from mCurrentAudioSource; PHONE sets
                    // neither.
                    audioManager.setAudioStream(IOomaAudioManager.STREAM_VOICEMAIL,
                            null, AudioOutput.SPEAKER.equals(mCurrentAudioSource), isBluetooth);

                    // Playback is deferred until onBluetoothAudioConnected or
                    // onBluetoothConnectionFailed clears mIsWaitingToPlay and calls this again.
                    if (isBluetooth && !audioManager.isBluetoothAudioConnected()) {
                        OomaLog.d("VMStream: waiting for bluetooth connection...");
                        mIsWaitingToPlay = true;
                    } else {
                        OomaLog.d("VMStream: start Playback");
                        mPlayer.play();
                        // Arms auto-marking for onBufferingUpdate.
                        mIsNeedAutoMark = true;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Resumes from the seek bar position, so a drag made while paused takes
                        // effect; then the maximum becomes the player's own duration in
                        // milliseconds.
                        mPlayer.seekTo(mSeekBar.getProgress());
                        mSeekBar.setMax(mPlayer.getDuration());
                    }
                }
            } else {
                // Not prepared yet: shows progress, and the delayed runnable in onPlayerReady
                // starts playback later.
                mFABProgress.show();
            }
        }
    }

    private void pausePlayback() {
        // The sensor and the button are reset even when nothing is playing, which is how onPause
        // and call notifications use it.
        unregisterSensor();
        mFABPlayPause.setSelected(false);

        if (mPlayer != null && mPlayer.isPlaying()) {
            OomaLog.d("VMStream: pause Playback");
            mPlayer.pause();
            IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
            // The stream is released and the keep-screen-on flag cleared only if the player was
            // actually playing.
            audioManager.unsetCurrentAudioStream();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStateChanged(int state) {
        OomaLog.d("VMStream: State: " + state);
        switch (state) {
            case OomaMediaPlayer.STATE_PREPARING:
                onPreparing();
                break;
            case OomaMediaPlayer.STATE_READY:
                onPlayerReady();
                break;
            case OomaMediaPlayer.STATE_ENDED:
                onCompletion();
                break;
            case OomaMediaPlayer.STATE_ERROR:
                onError();
                break;
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Auto marking as heard after sending first request to play
        if (percent > 0 && mVoicemailData.getIsNew() && mIsNeedAutoMark) {
            // Cleared before the request so later buffering updates send no second mark; it fires
            // only once percent is above zero.
            mIsNeedAutoMark = false;
            onMarkClicked(false);
        }
        // For example, a 42000 ms maximum at 50 percent gives a secondary progress of 21000.
        double ratio = percent / 100.0;
        int bufferingLevel = (int) (mSeekBar.getMax() * ratio);
        mSeekBar.setSecondaryProgress(bufferingLevel);
    }

    @Override
    public void onProgressUpdate(long position) {
        // Positions are in milliseconds and cast to int for the seek bar and label.
        mSeekBar.setProgress((int) position);
        mCurrentTime.setText(getFormatedTime((int) position));
    }

    /**
     * Called when play button clicked and player is ready.
     * Will start playing with some delay,
     * so loading progressbar will be shown for specified delay.
     */
    private void onPlayerReady() {
        OomaLog.d("VMStream: onPlayerReady");
        // Runs on the main handler after AFTER_PREPARING_DELAY; playback starts only if the button
        // is still selected then, so a pause during the delay cancels it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsPlayerPrepared = true;
                mFABProgress.hide();
                if (mPlayer != null && !mPlayer.isPlaying() && mFABPlayPause.isSelected()) {
                    OomaLog.d("VMStream: onPlayerReady startPlayback");
                    startPlayback();
                }
            }
        }, AFTER_PREPARING_DELAY);
    }

    /**
     * Called when user clicked play button and we not ready to play yet.
     * Will show loading progressbar.
     */
    public void onPreparing() {
        OomaLog.d("VMStream: onPreparing");
        // Progress is shown only if the user has already pressed play.
        if (mFABPlayPause.isSelected()) mFABProgress.show();
    }

    public void onCompletion() {
        OomaLog.d("VMStream: onCompletion");
        // If the track ends while the user is dragging, playback restarts from the dragged
        // position instead of resetting to zero.
        if (!mIsSeekBarChanging) {
            mPlayer.pause();
            mFABPlayPause.setSelected(false);
            // Clears the keep-screen-on flag, sensor and stream, and rewinds both player and seek
            // bar to zero.
            resetPlayerState();
        } else {
            OomaLog.d("VMStream: onCompletion startPlayback");
            startPlayback();
        }
    }

    public boolean onError() {
        OomaLog.d("VMStream: onError");
        // Called only for its no-network dialog; the result is ignored.
        isValidConnection();
        mFABPlayPause.setSelected(false);
        mFABProgress.hide();
        unregisterSensor();
        // Clearing the prepared flag and the player makes the next startPlayback build a new
        // player from mMp3Url.
        mIsPlayerPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Always returns true.
        return true;
    }

    private boolean isValidConnection() {
        boolean result = true;
        if (!SystemUtils.isNetworkAvailable(this)) {
            // With no network, airplane mode gets its own message and any other cause a generic
            // one; both show the same kind of dialog.
            if (SystemUtils.isAirplaneModeEnabled(getContentResolver())) {
                showNoNetworkDialog(getString(R.string.error_dlg_msg_airplaine_mode), true);
            } else {
                showNoNetworkDialog(getString(R.string.error_dlg_msg_no_network), true);
            }
            result = false;
        }
        return result;
    }

    private void resetPlayerState() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterSensor();
        IOomaAudioManager audioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        audioManager.unsetCurrentAudioStream();

        if (mPlayer != null) {
            // The player is rewound only if it exists; the seek bar and label are reset either
            // way.
            mPlayer.seekTo(0);
        }
        mSeekBar.setProgress(0);
        mCurrentTime.setText(TIME_ZERO);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; programmatic updates from onProgressUpdate pass through
        // untouched.
        if (fromUser) {
            // While paused, the new position is only kept in the seek bar, and startPlayback
            // applies it with seekTo.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.seekTo(progress);
            }
            seekBar.setProgress(progress);
            mCurrentTime.setText(getFormatedTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsSeekBarChanging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsSeekBarChanging = false;
    }

    private String getFormatedTime(int milliSeconds) {
        // Integer division drops partial seconds; for example 125999 ms gives 125 s, which formats
        // as "02:05".
        long secondsTotal = milliSeconds / 1000;
        return String.format(TIME_FORMAT,
                TimeUnit.SECONDS.toMinutes(secondsTotal),
                TimeUnit.SECONDS.toSeconds(secondsTotal) % TimeUnit.MINUTES.toSeconds(1));
    }

    private void onMoveToFolderClicked(final String folderName) {
        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // Sent as a one-item list; success arrives as VOICEMAIL_MOVE and finishes the activity.
        voicemailManager.moveVoicemailsAsync(new ArrayList<>(Collections.singletonList(mVoicemailData)), folderName);

    }

    private void onMarkClicked(boolean isNew) {
        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // Sent as a one-item list; the local flag flips only when the notification arrives.
        voicemailManager.markAsNewAsync(new ArrayList<>(Collections.singletonList(mVoicemailData)), isNew);
    }

    private void onVoicemailMoved() {
        Toast.makeText(getApplicationContext(), R.string.vmplay_moved_success, Toast.LENGTH_SHORT).show();
        // Moving ends this screen after confirming with a toast.
        finish();
    }

    private void onVoicemailDeleted() {
        Toast.makeText(getApplicationContext(), R.string.vmplay_deleted_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onVoicemailMarked() {
        // The notification carries no new state, so the local flag is flipped; this relies on each
        // request asking for the opposite of the current flag.
        mVoicemailData.setIsNew(!mVoicemailData.getIsNew());
        boolean isMarkedAsNew = mVoicemailData.getIsNew();
        Toast.makeText(getApplicationContext(), getString(R.string.vmplay_msg_was_marked) + " "
                + (isMarkedAsNew ? getString(R.string.vmplay_new) : getString(R.string.vmplay_heard)), Toast.LENGTH_SHORT).show();
        setIsNewTextAndColor(isMarkedAsNew);
    }

    private void onMoveToTrashClicked() {
        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // Sent as a one-item list; success arrives as VOICEMAIL_DELETE, which shows a toast and
        // finishes the activity.
        voicemailManager.deleteVoicemailsAsync(new ArrayList<>(Collections.singletonList(mVoicemailData)));
    }
}
