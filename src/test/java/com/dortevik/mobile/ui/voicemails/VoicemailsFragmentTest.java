/*
 * Robolectric tests of VoicemailsFragment, the voicemail tab of HomeActivity, against
 * StandInWebApiServer started fresh for each test. openTab logs in, builds the home screen, picks
 * the voicemail item in the drawer, finds the fragment and its list, and waits for the first rows.
 * Tests act through the list, the selection's action mode, the toolbar folder spinner and dialogs.
 * They check the result both in the adapter, through shownIds and shownModel, and in the server's
 * JSON, through message, folderOf, isNew and messageIds. Private fragment fields are read by
 * reflection, and the paging tests restart the server with generated inbox messages before opening
 * the tab.
 */
package com.dortevik.mobile.ui.voicemails;

import static com.dortevik.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The voicemail tab of the home screen, logged in, against the stand-in web API server. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailsFragmentTest {

    /**
     * These three are set by openTab and used by every step after it.
     */
    private HomeActivity mActivity;
    private VoicemailsFragment mFragment;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Only the server starts here; openTab logs in, so paging tests can restart the server
        // with other data first.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void tabShowsFolderCountsAndTheInboxNewestFirst() {
        openTab();
        // The default inbox holds three messages, newest first.
        assertEquals(Arrays.asList("vm-1001", "vm-1002", "vm-1003"), shownIds());
        Spinner spinner = mActivity.findViewById(R.id.toolbar_spinner);
        // The spinner's folders arrive asynchronously; three are INBOX, Old and Trash.
        await(() -> spinner.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, ((View) spinner.getParent()).getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            rows.add(((TextView) row.findViewById(R.id.folder_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.vm_count)).getText());
        }
        // Each row is name:count; INBOX shows 2 new, while Old and Trash show an empty count.
        assertEquals(Arrays.asList("INBOX:2", "Old:", "Trash:"), rows);
        // The drawer's badge counts the inbox's new messages.
        android.support.design.widget.NavigationView drawer = mActivity.findViewById(R.id.navigation);
        TextView badge = drawer.getMenu().findItem(R.id.voicemail).getActionView().findViewById(R.id.counter);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void tappingAMessageOpensItInThePlayer() {
        openTab();
        // Row 1 is vm-1002; its model, including its duration "27", goes to the player as an
        // extra.
        mList.performItemClick(null, 1, 0);
        Intent next = org.robolectric.Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VoicemailPlayerActivity.class.getName(), next.getComponent().getClassName());
        VoicemailModel model = next.getParcelableExtra(VoicemailPlayerActivity.VOICEMAIL_DATA);
        assertEquals("vm-1002", model.getWebId());
        assertEquals("27", model.getDuration());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilTheFolderEnds() throws Exception {
        // 23 messages load in pages of 10: 10, then 20, then 23.
        startServerWithInboxMessages(23);
        openTab();
        await(() -> shownIds().size() == 10);
        for (int expected : new int[] {20, 23}) {
            scrollToEnd();
            await(() -> shownIds().size() == expected);
        }
        // vm-2000 has the smallest age_minutes, so it is the newest and comes first.
        assertEquals("vm-2000", shownIds().get(0));
        assertEquals("vm-2022", shownIds().get(22));
        // The next page is empty: the folder is then fully loaded and no more is asked.
        scrollToEnd();
        // The page after 23 is empty; the fragment then stops asking for more.
        await(() -> !mFragment.isNeedToUpdate());
        assertEquals(23, shownIds().size());
    }

    @Test
    public void pagingGoesOnAfterTheFoldersAreFetchedAgain() throws Exception {
        startServerWithInboxMessages(23);
        openTab();
        await(() -> shownIds().size() == 10);
        scrollToEnd();
        await(() -> shownIds().size() == 20);
        // The move dialog fetches the folders again; it is then cancelled.
        select(0).getMenu().performIdentifierAction(R.id.action_move_to_folder, 0);
        idle();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.vm_folders_list);
        await(() -> folders.getAdapter() != null);
        // button2 is the dialog's negative button, which cancels the move.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        ((ActionMode) field(mFragment, "mActionMode")).finish();
        scrollToEnd();
        await(() -> shownIds().size() >= 23);
        // The set's size checks that paging after the refetch added no row twice.
        assertEquals(23, new java.util.HashSet<>(shownIds()).size());
        assertEquals(23, shownIds().size());
    }

    @Test
    public void pullToRefreshReloadsTheFolderFromTheServer() {
        openTab();
        // Gone from the server while still shown in the list.
        removeOnServer("vm-1002");
        mFragment.onRefresh();
        await(() -> shownIds().equals(Arrays.asList("vm-1001", "vm-1003")));
    }

    @Test
    public void selectionMarksNewMessagesHeardAndHeardOnesNew() {
        openTab();
        // Rows 0 and 2 are vm-1001 and vm-1003.
        ActionMode mode = select(0, 2);
        // One of them is new, so the action marks them all heard.
        assertEquals(mActivity.getString(R.string.action_mark_as_heard),
                mode.getMenu().findItem(R.id.action_mark).getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_mark, 0);
        // Both the server and the adapter's model must show vm-1001 heard.
        await(() -> !isNew("vm-1001") && !shownModel(0).getIsNew());
        assertFalse(isNew("vm-1003"));

        // vm-1003 is now heard, so selecting it alone offers mark-as-new.
        mode = select(2);
        assertEquals(mActivity.getString(R.string.action_mark_as_new),
                mode.getMenu().findItem(R.id.action_mark).getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_mark, 0);
        await(() -> isNew("vm-1003"));
    }

    @Test
    public void selectionDeletesMessagesToTheTrash() {
        openTab();
        // Row 1 is vm-1002.
        select(1).getMenu().performIdentifierAction(R.id.action_delete, 0);
        await(() -> shownIds().equals(Arrays.asList("vm-1001", "vm-1003")));
        assertEquals("Trash", folderOf("vm-1002"));
    }

    @Test
    public void selectionMovesMessagesToTheFolderChosenInTheDialog() {
        openTab();
        select(0, 1).getMenu().performIdentifierAction(R.id.action_move_to_folder, 0);
        idle();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.vm_folders_list);
        // The folder shown is not offered.
        await(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 2);
        // INBOX is the folder shown, so the offered list starts with Old.
        assertEquals("Old", ((com.dortevik.android.asl.models.voicemails.FolderModel) folders.getAdapter().getItem(0)).getName());
        folders.performItemClick(null, 0, 0);
        // Moving rows 0 and 1 out of the inbox leaves only vm-1003.
        await(() -> shownIds().equals(Arrays.asList("vm-1003")));
        assertEquals("Old", folderOf("vm-1001"));
        assertEquals("Old", folderOf("vm-1002"));
    }

    @Test
    public void emptyTrashIsOfferedInTheTrashAndEmptiesIt() {
        openTab();
        assertFalse(clearTrashVisible());
        // Position 2 is Trash, whose only message is vm-1005.
        chooseFolder(2);
        await(() -> shownIds().equals(Arrays.asList("vm-1005")));
        assertTrue(clearTrashVisible());
        // Inside the trash a selection can be moved but not deleted.
        ActionMode mode = select(0);
        assertNull(mode.getMenu().findItem(R.id.action_delete));
        mode.finish();

        // Rebuilds the options menu so the clear-trash item is there to click.
        mActivity.invalidateOptionsMenu();
        org.robolectric.Shadows.shadowOf(mActivity).clickMenuItem(R.id.clear_trash);
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // button1 is the confirm dialog's positive button.
        confirm.findViewById(android.R.id.button1).performClick();
        // Emptying the trash leaves four messages on the server, none of them vm-1005.
        await(() -> shownIds().isEmpty() && messageIds().size() == 4);
        assertFalse(messageIds().contains("vm-1005"));
    }

    @Test
    public void aServerRefusalShowsAnErrorAndKeepsTheList() {
        openTab();
        removeOnServer("vm-1002");
        // The list still shows the message that is gone on the server.
        select(1).getMenu().performIdentifierAction(R.id.action_delete, 0);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.vm_failed_to_delete_messages), message.getText().toString());
        // On refusal all three rows stay.
        assertEquals(3, shownIds().size());
    }

    @Test
    public void withTheServerDownTheCacheIsShownAndTheRefreshStops() {
        openTab();
        // With the server stopped, the refresh must end and still show the rows it had.
        StandInWebApiServer.stop();
        mFragment.onRefresh();
        View refresh = mActivity.findViewById(R.id.vm_list_refresh);
        await(() -> !((android.support.v4.widget.SwipeRefreshLayout) refresh).isRefreshing());
        assertEquals(Arrays.asList("vm-1001", "vm-1002", "vm-1003"), shownIds());
    }

    // --- steps

    private void openTab() {
        // Calls are disabled for this account.
        TestSupport.logIn(AccountModel.CallMode.DISABLED);
        mActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tab is picked in the navigation drawer.
        android.support.design.widget.NavigationView drawer = mActivity.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.voicemail, 0);
        // Runs the posted work so the fragment is attached before it is looked up.
        idle();
        // If more than one VoicemailsFragment is attached, the last one in the list is kept.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VoicemailsFragment) {
                mFragment = (VoicemailsFragment) fragment;
            }
        }
        mList = mActivity.findViewById(R.id.vm_list);
        // Waits for the first page, so every test starts with rows shown.
        await(() -> !shownIds().isEmpty());
    }

    private static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void scrollToEnd() {
        // At most 20 scrolls of one list height, stopping once the last row is visible, so a list
        // that cannot scroll further cannot loop forever.
        for (int i = 0; i < 20 && mList.getLastVisiblePosition() < mList.getCount() - 1; i++) {
            mList.scrollListBy(mList.getHeight());
        }
    }

    /** Picks a folder in the toolbar spinner as a touch does. */
    private void chooseFolder(int position) {
        Spinner spinner = mActivity.findViewById(R.id.toolbar_spinner);
        await(() -> spinner.getAdapter().getCount() == 3);
        // An ACTION_DOWN at (1, 1) reaches the spinner before the selection changes, as it would
        // with a finger.
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
    }

    /** Long-presses the first position, taps the others, and returns the selection's action mode. */
    private ActionMode select(int... positions) {
        // The long-press listener is called directly to start the action mode; later taps toggle
        // rows within it. At least one position must be given.
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, positions[0], 0);
        for (int i = 1; i < positions.length; i++) {
            mList.performItemClick(null, positions[i], 0);
        }
        // The fragment's action mode is private, so it is read by reflection.
        return (ActionMode) field(mFragment, "mActionMode");
    }

    private boolean clearTrashVisible() {
        android.view.MenuItem item = (android.view.MenuItem) field(mFragment, "mClearTrash");
        // A menu item not yet created counts as hidden.
        return item != null && item.isVisible();
    }

    private VoicemailModel shownModel(int position) {
        return (VoicemailModel) mList.getAdapter().getItem(position);
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        // An empty list comes back until the list and its adapter exist, so await can poll it
        // before loading ends.
        if (mList != null && mList.getAdapter() != null) {
            for (int i = 0; i < mList.getAdapter().getCount(); i++) {
                Object item = mList.getAdapter().getItem(i);
                // Only VoicemailModel items count; any other adapter item is skipped.
                if (item instanceof VoicemailModel) {
                    ids.add(((VoicemailModel) item).getWebId());
                }
            }
        }
        return ids;
    }

    private static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared by the object's own class, not its superclasses; a
            // missing field fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // --- the server's state

    private static JsonObject message(String id) {
        // Returns null for an id no longer on the server, which removeOnServer relies on.
        for (JsonElement message : StandInWebApiServer.getAccount().getAsJsonObject("voicemail").getAsJsonArray("messages")) {
            if (id.equals(message.getAsJsonObject().get("id").getAsString())) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> messageIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement message : StandInWebApiServer.getAccount().getAsJsonObject("voicemail").getAsJsonArray("messages")) {
            ids.add(message.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private static boolean isNew(String id) {
        // Like folderOf, this throws if the message is gone from the server.
        return message(id).get("is_new").getAsBoolean();
    }

    private static String folderOf(String id) {
        return message(id).get("folder").getAsString();
    }

    /** Removes a message on the server alone, as another device would, through the app's manager. */
    private static void removeOnServer(String id) {
        com.dortevik.android.asl.managers.interfaces.IVoicemailManager manager = TestSupport.manager("voicemail");
        // A model carrying only the web id is enough for the manager's delete.
        VoicemailModel model = new VoicemailModel();
        model.setWebId(id);
        ArrayList<VoicemailModel> one = new ArrayList<>(Arrays.asList(model));
        // The first delete moves the message to Trash; the second removes it for good, as the null
        // check confirms.
        assertTrue(manager.deleteVoicemails(one));
        assertTrue(manager.deleteVoicemails(one));
        assertNull(message(id));
    }

    /** Restarts the server with count more INBOX messages, vm-2000 the newest. */
    private static void startServerWithInboxMessages(int count) throws Exception {
        JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(StandInWebApiServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray messages = account.getAsJsonObject("voicemail").getAsJsonArray("messages");
        // asList() writes through to the JSON array, so clearing it empties the default messages.
        messages.asList().clear();
        for (int i = 0; i < count; i++) {
            JsonObject message = new JsonObject();
            // Ids vm-2000 to vm-2000+count-1, with numbers 4155550110 upward, which stay ten
            // digits for up to 90 messages.
            message.addProperty("id", "vm-" + (2000 + i));
            message.addProperty("folder", "INBOX");
            message.addProperty("is_new", false);
            message.addProperty("remote_number", "41555501" + (10 + i));
            message.addProperty("remote_name", "");
            message.addProperty("duration", "3");
            // age_minutes rises with i, so a lower id is newer and vm-2000 is listed first.
            message.addProperty("age_minutes", 10 + i);
            messages.add(message);
        }
        // A temporary copy, deleted when the JVM exits, so the default data file is never changed.
        File data = File.createTempFile("webapi-account", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
        StandInWebApiServer.start(StandInWebApiServer.DEFAULT_PORT, data.getPath());
    }
}
