/*
 * Robolectric tests of bookmarks from end to end. Pages are added from MainActivity's menu, and
 * the BookmarksActivity screen is opened from the intent MainActivity starts. Folders are then
 * made and entries moved through the screen's dialogs. The tree lives in the static
 * BookmarksActivity.bookmarks: setUp nulls it so each test starts empty, and the tests read it
 * directly to check parent links. The helper methods stand in for user steps and keep a user's
 * order, such as going to a page before adding it.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;
import de.zallarex.video.tv.cast.browser.sony.iab.IABStoreActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    MainActivity main;
    BookmarksActivity screen;
    ListView list;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Nulling the static tree drops whatever an earlier test left. treeSurvivesRestart uses
        // the same step to make the screen read the tree back from storage.
        BookmarksActivity.bookmarks = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting the flag after the activity is built still works, because the purchase is
        // checked when a menu item is clicked, as the first test shows.
        prefs().edit().putBoolean("iabPurchasedBookmarks", true).apply();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void addPage(String url) {
        MainActivity.addressBar.setText(url);
        // Going to the URL first makes it the current page, which the add-bookmark item then
        // saves.
        MainActivity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(main).clickMenuItem(R.id.action_add_bookmark);
    }

    void openScreen() {
        shadowOf(main).clickMenuItem(R.id.action_bookmarks);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // MainActivity can start other activities, such as the intro, before this one. Skip
        // intents until the bookmarks screen's turns up.
        while (!intent.getComponent().getClassName().endsWith("BookmarksActivity"))
            intent = shadowOf(main).getNextStartedActivity();
        // The screen is built from the intent MainActivity sent, as the system would build it.
        screen = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.bookmarks_list);
    }

    void newFolder(String name) {
        shadowOf(screen).clickMenuItem(R.id.new_folder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted, so the list shows the new folder once this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String row(ListView listView, int position) {
        // Builds a row with no recycled view and reads its title. This works for both the screen's
        // list and the move dialog's folder list.
        View view = listView.getAdapter().getView(position, null, listView);
        return ((TextView) view.findViewById(R.id.bookmark_title)).getText().toString();
    }

    Dialog longPress(int position) {
        // Calls the listener directly without a view. The dialog returned is whichever showed
        // last, which here is the move dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        return ShadowDialog.getLatestDialog();
    }

    BookmarkFolder root() {
        return BookmarksActivity.bookmarks.root;
    }

    @Test
    public void bookmarksNeedTheirUpgradeOrPremium() {
        prefs().edit().putBoolean("iabPurchasedBookmarks", false).apply();
        // Both the open item and the add item show the same upgrade dialog, and its positive
        // button leads to the store.
        for (int item : new int[]{R.id.action_bookmarks, R.id.action_add_bookmark}) {
            shadowOf(main).clickMenuItem(item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Bookmarks", shadowOf(dialog).getTitle().toString());
            assertEquals(main.getString(R.string.settings_upgrade_not_purchased_msg), shadowOf(dialog).getMessage().toString());
            // Drops intents started earlier, so the next one read is the store's.
            shadowOf(main).clearNextStartedActivities();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(IABStoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Neither refused item created the tree.
        assertNull(BookmarksActivity.bookmarks);
        // Premium alone is enough, without the bookmarks purchase, to add a page.
        prefs().edit().putBoolean("iabPurchasedPremium", true).apply();
        addPage("http://a.example/");
        assertEquals(1, root().getBookmarks().size());
    }

    @Test
    public void addTwoPagesFromTheBrowser() {
        // Setting pageTitle directly stands in for a title the page would report.
        main.pageTitle = "Page A";
        addPage("http://a.example/");
        MainActivity.addressBar.setText("b.example");
        MainActivity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = main.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://b.example/", null); // no title yet
        shadowOf(main).clickMenuItem(R.id.action_add_bookmark);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        openScreen();
        assertEquals(2, list.getAdapter().getCount());
        // A page with a title is listed under that title. The page added before any title arrived
        // is listed by its URL.
        assertEquals("Page A", row(list, 0));
        assertEquals("http://b.example/", row(list, 1));
    }

    @Test
    public void tapBookmarkOpensItInTheBrowser() {
        addPage("http://a.example/");
        MainActivity.addressBar.setText("http://other.example/");
        openScreen();
        // Tapping loads the bookmark's URL, not the address bar's text, and closes the screen.
        list.performItemClick(null, 0, 0);
        assertEquals("http://a.example/", shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void makeFolder() {
        openScreen();
        newFolder("Music");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Music", row(list, 0));
        list.performItemClick(null, 0, 0);
        assertEquals("Music", screen.getTitle().toString());
        // Back inside a folder goes up one level and keeps the screen open instead of finishing
        // it.
        screen.onBackPressed();
        assertEquals("Bookmarks", screen.getTitle().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void moveBookmarkIntoFolder() {
        addPage("http://a.example/");
        openScreen();
        newFolder("Music");
        Bookmark bookmark = root().getBookmarks().get(0);
        // Folders are listed before bookmarks, so row 1 is the bookmark even though it was added
        // first.
        Dialog dialog = longPress(1);
        TextView location = dialog.findViewById(R.id.current_location);
        assertEquals("Bookmarks", location.getText().toString());
        ((ListView) dialog.findViewById(R.id.bookmarksfolder_list)).performItemClick(null, 0, 0);
        assertEquals("Music", location.getText().toString());
        dialog.findViewById(R.id.btn_move_here).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(root().getBookmarks().isEmpty());
        // The bookmark's inFolder is updated along with the lists, so it points to the folder now
        // holding it.
        assertSame(root().getFolder(0), bookmark.getInFolder());
        // The screen's list refreshes and now shows only the folder.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void moveFolderIntoFolderAndBackRow() {
        openScreen();
        newFolder("A");
        newFolder("B");
        BookmarkFolder a = root().getFolder(0), b = root().getFolder(1);
        Dialog dialog = longPress(0);
        ListView folders = dialog.findViewById(R.id.bookmarksfolder_list);
        View back = dialog.findViewById(R.id.folder_back);
        TextView location = dialog.findViewById(R.id.current_location);
        // The folder being moved is disabled in the dialog's list, so it cannot be moved into
        // itself.
        assertFalse(folders.getAdapter().isEnabled(0));
        // Enters B, which makes the back row visible.
        folders.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("Bookmarks", location.getText().toString());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("A", row(folders, 0));
        back.performClick(); // at the root: nothing happens
        assertEquals(2, folders.getAdapter().getCount());
        // Enters B again, so Move here puts A under B.
        folders.performItemClick(null, 1, 0);
        dialog.findViewById(R.id.btn_move_here).performClick();
        assertEquals(java.util.List.of(b), root().getContainedFolders());
        // The move updates the old parent's list, the new parent's list and A's parent link.
        assertSame(b, a.parentFolder);
        assertEquals(java.util.List.of(a), b.getContainedFolders());
    }

    @Test
    public void treeSurvivesRestart() {
        addPage("http://a.example/");
        openScreen();
        newFolder("Music");
        Dialog dialog = longPress(1);
        ((ListView) dialog.findViewById(R.id.bookmarksfolder_list)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btn_move_here).performClick();
        // Dropping the static tree makes openScreen read it back from storage, as after a restart.
        BookmarksActivity.bookmarks = null;
        openScreen();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("Music", screen.getTitle().toString());
        assertEquals("http://a.example/", row(list, 0));
        Bookmark bookmark = root().getFolder(0).getBookmarks().get(0);
        // Parent links are rebuilt on load, so the bookmark's folder leads back up to the root.
        assertSame(root(), bookmark.getInFolder().parentFolder);
    }

    @Test
    public void moveHereWithNothingSetMovesNothing() {
        openScreen();
        newFolder("A");
        addPage("http://a.example/");
        // Built directly with no entry chosen, so Move here has nothing to move. The dialog stays
        // open and the tree is unchanged.
        MoveBookmarkDialog dialog = new MoveBookmarkDialog(screen);
        dialog.show();
        ((ListView) dialog.findViewById(R.id.bookmarksfolder_list)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btn_move_here).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(1, root().getBookmarks().size());
        assertEquals(1, root().getContainedFolders().size());
        assertTrue(root().getFolder(0).getContainedFolders().isEmpty());
    }
}
