/*
 * Robolectric tests that open VoicemailPlayerActivity on one voicemail against
 * StandInWebApiServer, which each test starts and logs into first and stops afterwards. The shadow
 * media player stands for the stream: each data source gets a 12-second message that prepares
 * after 500 ms, and every MediaPlayer built is kept in mPlayers so tests can look at its shadow. A
 * test opens a message through model(), which asks the voicemail manager for the folders the way
 * the list does, and then starts the activity with that model. Time moves with idleFor on the main
 * looper, and asynchronous server work is awaited. The server's JSON is then read back to check
 * marking, moving and deleting.
 */
package com.dortevik.mobile.ui.voicemails;

import static com.dortevik.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.api.ISipService;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One voicemail in the player, logged in, against the stand-in web API server. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailPlayerActivityTest {

    /**
     * Every MediaPlayer built during a test, in the order built, filled by the create listener;
     * index 0 is the first player and a second appears only when play rebuilds it.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Kept so tests can drive the activity's lifecycle, such as pausing it, after setup.
     */
    private org.robolectric.android.controller.ActivityController<VoicemailPlayerActivity> mController;
    private VoicemailPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // The media player's stream: the message's length, ready half a second after it is asked
        // for, and buffered fully once it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(12000, 500);
            // The offset is in playback milliseconds, so 100 ms after play starts the listener the
            // activity set is called with 100 percent; it is read by reflection because
            // MediaPlayer offers no getter for it.
            info.scheduleEventAtOffset(100, (player, shadow) -> bufferingListener(player).onBufferingUpdate(player, 100));
            return info;
        });
        // Records each player as it is created, before its data source is set, so mPlayers.size()
        // already counts it when the info provider runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp starts from the data file again.
        StandInWebApiServer.stop();
    }

    @Test
    public void playsTheStreamFromItsUrlWithSeekBarAndTimesAndMarksItHeard() throws Exception {
        // Observed before open() so the URL notification posted while the activity starts is not
        // missed.
        List<Bundle> urls = TestSupport.observe(INotificationManager.NotificationType.VOICEMAIL_GET_DOWNLOAD_URL);
        open("vm-1001");
        // Before playback the screen shows the whole 12000 ms as 00:12 left and nothing played.
        assertEquals("00:12", text(R.id.time_left));
        assertEquals("00:00", text(R.id.current_time));
        assertEquals(mActivity.getString(R.string.vmplay_mark_as_heard), text(R.id.mark_as_new));
        // The stream's URL is fetched from the server, and the media player reads it from there.
        await(() -> !urls.isEmpty() && !mPlayers.isEmpty());
        // The notification's "data" extra carries the stream URL the player was given.
        String url = urls.get(0).getString("data");
        assertEquals(DataSource.toDataSource(url), shadowOf(mPlayers.get(0)).getDataSource());
        assertTrue(url, url.startsWith(StandInWebApiServer.getBaseUrl() + "v1/voicemail/audio/vm-1001.wav?key="));
        // The URL is also fetched directly to show the server serves a WAV there: its content type
        // and the "RIFF" tag that opens every WAV file.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("audio/wav", connection.getContentType());
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }

        MediaPlayer mediaPlayer = mPlayers.get(0);
        ShadowMediaPlayer player = shadowOf(mediaPlayer);
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        // 3000 ms covers the 500 ms preparation plus about 2500 ms of playback, which puts the
        // seek bar past 1000.
        idleFor(3000);
        assertTrue(player.isReallyPlaying());
        SeekBar seekBar = mActivity.findViewById(R.id.seek_bar);
        // The seek bar's range is the duration in milliseconds.
        assertEquals(12000, seekBar.getMax());
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 1000);
        // Once the stream buffers, the message is marked heard.
        await(() -> !isNew("vm-1001") && text(R.id.mark_as_new).equals(mActivity.getString(R.string.vmplay_mark_as_new)));

        mActivity.findViewById(R.id.fab_play_pause).performClick();
        assertFalse(player.isReallyPlaying());
        String paused = text(R.id.current_time);
        // With playback paused, two more seconds must leave the current time unchanged.
        idleFor(2000);
        assertEquals(paused, text(R.id.current_time));

        // A drag while paused is where playing resumes.
        mActivity.onProgressChanged(seekBar, 9000, true);
        assertEquals("00:09", text(R.id.current_time));
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        idleFor(1000);
        assertTrue(mediaPlayer.getCurrentPosition() >= 9000);
        // At the end the player stops and goes back to the start.
        idleFor(4000);
        assertFalse(player.isReallyPlaying());
        assertFalse(mActivity.findViewById(R.id.fab_play_pause).isSelected());
        assertEquals("00:00", text(R.id.current_time));
    }

    @Test
    public void theAudioButtonTogglesTheSpeakerOrOffersTheRoutesWithAHeadset() {
        // Taken from the application so the test reads the same speakerphone state the activity
        // sets.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        open("vm-1003");
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        idleFor(3000);
        mActivity.findViewById(R.id.btn_voicemail_audio).performClick();
        // With no headset the button just flips the speaker on, then off.
        assertTrue(audio.isSpeakerphoneOn());
        mActivity.findViewById(R.id.btn_voicemail_audio).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // The shadow adapter now reports a connected headset, so the next click opens the route
        // menu instead of toggling.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        mActivity.findViewById(R.id.btn_voicemail_audio).performClick();
        // The route menu is open while the button is selected; the speaker is picked from it.
        assertTrue(mActivity.findViewById(R.id.btn_voicemail_audio).isSelected());
        // A menu inflated from the same resource supplies MenuItems with the ids the activity
        // handles; they are passed straight to onMenuItemClick.
        PopupMenu menu = new PopupMenu(mActivity, mActivity.findViewById(R.id.btn_voicemail_audio));
        mActivity.getMenuInflater().inflate(R.menu.menu_audio_mode, menu.getMenu());
        mActivity.onMenuItemClick(menu.getMenu().findItem(R.id.audio_mode_speaker));
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(mActivity.findViewById(R.id.btn_voicemail_audio).isSelected());
        mActivity.onMenuItemClick(menu.getMenu().findItem(R.id.audio_mode_earpiece));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void playbackPausesWhenACallStartsOrTheScreenIsLeft() {
        open("vm-1003");
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        idleFor(3000);
        assertTrue(shadowOf(mPlayers.get(0)).isReallyPlaying());
        ((INotificationManager) TestSupport.manager("notification"))
                .postNotification(INotificationManager.NotificationType.OOMA_CALL_STARTED, new Bundle());
        await(() -> !shadowOf(mPlayers.get(0)).isReallyPlaying());
        assertFalse(mActivity.findViewById(R.id.fab_play_pause).isSelected());

        mActivity.findViewById(R.id.fab_play_pause).performClick();
        // The player is already prepared, so playing again needs no 500 ms wait and 100 ms is
        // enough.
        idleFor(100);
        assertTrue(shadowOf(mPlayers.get(0)).isReallyPlaying());
        mController.pause();
        // Checked with no idling, so onPause itself must stop playback.
        assertFalse(shadowOf(mPlayers.get(0)).isReallyPlaying());
    }

    @Test
    public void theLoadingCircleStaysHiddenWhenTheScreenIsLeftAtOnce() {
        open("vm-1003");
        await(() -> !mPlayers.isEmpty());
        // Not ready yet: the circle would show after its short delay.
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        mController.pause();
        // 300 ms passes the delay after which the circle would appear.
        idleFor(300);
        // Child 1 of the progress circle layout is the ring; alpha 0 means it was never faded in.
        View progress = ((ViewGroup) mActivity.findViewById(R.id.fabProgressCircle)).getChildAt(1);
        assertEquals(0f, progress.getAlpha(), 0f);
    }

    @Test
    public void afterAStreamErrorPlayAgainBuildsANewPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(12000, 500);
            // The provider runs when a data source is set, after the create listener; so only the
            // first player gets a server-died error, 2000 ms into playback.
            if (mPlayers.size() == 1) {
                info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return info;
        });
        open("vm-1003");
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        // 500 ms of preparation and 2000 ms of play reach the error well inside 4000 ms.
        idleFor(4000);
        // The error alone builds no new player.
        assertEquals(1, mPlayers.size());
        assertFalse(mActivity.findViewById(R.id.fab_play_pause).isSelected());
        assertFalse(shadowOf(mPlayers.get(0)).isReallyPlaying());

        mActivity.findViewById(R.id.fab_play_pause).performClick();
        idleFor(3000);
        // Only the second play click builds a new player, and it plays without error.
        assertEquals(2, mPlayers.size());
        assertTrue(shadowOf(mPlayers.get(1)).isReallyPlaying());
    }

    @Test
    public void theMarkButtonMarksTheMessageNewThenHeardEvenWhileItPlays() {
        open("vm-1003");
        mActivity.findViewById(R.id.fab_play_pause).performClick();
        idleFor(3000);
        // Clicked after the buffering report has already marked the message heard, so this marks
        // it new.
        mActivity.findViewById(R.id.mark_as_new).performClick();
        await(() -> isNew("vm-1003") && text(R.id.mark_as_new).equals(mActivity.getString(R.string.vmplay_mark_as_heard)));
        // Buffering is reported on as it plays; the user's choice stays.
        long settled = System.currentTimeMillis() + 1000;
        // A wall-clock second, since await only waits on a condition; the message must still be
        // new afterwards.
        await(() -> System.currentTimeMillis() > settled);
        assertTrue(isNew("vm-1003"));
        assertEquals(mActivity.getString(R.string.vmplay_mark_as_heard), text(R.id.mark_as_new));
        mActivity.findViewById(R.id.mark_as_new).performClick();
        await(() -> !isNew("vm-1003") && text(R.id.mark_as_new).equals(mActivity.getString(R.string.vmplay_mark_as_new)));
    }

    @Test
    public void movesTheMessageToTheFolderChosenAndCloses() {
        open("vm-1002");
        mActivity.findViewById(R.id.btn_move_to_folder).performClick();
        // Runs the posted tasks so the move dialog is showing before it is read.
        idleFor(0);
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.vm_folders_list);
        // Two folders are offered; item 0 is "Old", as the server's folder value then shows.
        await(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 2);
        folders.performItemClick(null, 0, 0);
        await(() -> mActivity.isFinishing());
        assertEquals("Old", message("vm-1002").get("folder").getAsString());
    }

    @Test
    public void deletesTheMessageToTheTrashAndCloses() {
        open("vm-1002");
        mActivity.findViewById(R.id.btn_delete).performClick();
        await(() -> mActivity.isFinishing());
        assertEquals("Trash", message("vm-1002").get("folder").getAsString());
    }

    @Test
    public void callsTheSenderBack() throws Exception {
        open("vm-1004");
        List<Object> calls = new ArrayList<>();
        Object callManager = TestSupport.manager("call");
        // The call manager's private SIP service field is replaced, so callbacks reach the
        // recording proxy and not a real service.
        Field service = callManager.getClass().getDeclaredField("mService");
        service.setAccessible(true);
        // The SIP service the call manager is bound to records what it is asked.
        service.set(callManager, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISipService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("makeCall")) {
                        calls.add(Arrays.asList(args));
                    }
                    // Methods returning boolean answer false; every other method returns null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        AccountModel account = ((com.dortevik.android.asl.managers.interfaces.IAccountManager) TestSupport.manager("account"))
                .getCurrentAccount();
        mActivity.findViewById(R.id.btn_callback).performClick();
        // Exactly one makeCall: the sender's number, the current account's id and false.
        assertEquals(Arrays.asList(Arrays.asList("4155550123", account.getId(), false)), calls);
    }

    @Test
    public void aMessageGoneFromTheServerCannotBeLoaded() {
        VoicemailModel model = model("vm-1002");
        ArrayList<VoicemailModel> one = new ArrayList<>(Arrays.asList(model));
        IVoicemailManager manager = TestSupport.manager("voicemail");
        // The first delete moves the message to Trash; the second removes it from the server.
        assertTrue(manager.deleteVoicemails(one));
        assertTrue(manager.deleteVoicemails(one));
        // Started with the model fetched before the deletes, so the activity asks for a URL the
        // server no longer has.
        start(model);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.failed_to_get_vm_url), message.getText().toString());
        // No player is built when the URL cannot be got.
        assertTrue(mPlayers.isEmpty());
    }

    // --- steps

    /** Opens a message as the list does, with the model the list shows. */
    private void open(String id) {
        // The model comes from the manager rather than being built by hand, so it carries the
        // fields the list would pass.
        start(model(id));
    }

    private void start(VoicemailModel model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoicemailPlayerActivity.class)
                .putExtra(VoicemailPlayerActivity.VOICEMAIL_DATA, model);
        // setup() runs create, start and resume, so the activity is showing and has begun loading
        // when this returns.
        mController = Robolectric.buildActivity(VoicemailPlayerActivity.class, intent).setup();
        mActivity = mController.get();
    }

    /** The message as the list gets it from the server. */
    private static VoicemailModel model(String id) {
        IVoicemailManager manager = TestSupport.manager("voicemail");
        // Searches INBOX first, then Old, because the tests' messages are spread over both
        // folders.
        for (String folder : new String[] {"INBOX", "Old"}) {
            // A fresh observer per folder, made before the request, so the first folder's reply
            // cannot satisfy the second wait.
            List<Bundle> got = TestSupport.observe(INotificationManager.NotificationType.VOICEMAIL_GET);
            manager.getNewVoicemailsInFolderAsync(folder);
            await(() -> !got.isEmpty());
            for (VoicemailModel model : got.get(0).<VoicemailModel>getParcelableArrayList("data")) {
                if (id.equals(model.getWebId())) {
                    return model;
                }
            }
        }
        // No such id in either folder fails the test, naming the id.
        throw new AssertionError(id);
    }

    /** The listener that the stream's buffering progress goes to. */
    private static MediaPlayer.OnBufferingUpdateListener bufferingListener(MediaPlayer player) {
        try {
            // MediaPlayer keeps this listener in a private field with no getter; any reflection
            // failure fails the test.
            Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
            field.setAccessible(true);
            return (MediaPlayer.OnBufferingUpdateListener) field.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JsonObject message(String id) {
        // A linear search of the server's current account JSON; it returns null for an id that is
        // gone, and isNew would then throw.
        for (JsonElement message : StandInWebApiServer.getAccount().getAsJsonObject("voicemail").getAsJsonArray("messages")) {
            if (id.equals(message.getAsJsonObject().get("id").getAsString())) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isNew(String id) {
        return message(id).get("is_new").getAsBoolean();
    }
}
