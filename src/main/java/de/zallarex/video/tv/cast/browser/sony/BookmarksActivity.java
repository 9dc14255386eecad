package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkTree;

/**
 * Shows one folder of the bookmark tree at a time: its folders, then its bookmarks. Tapping a
 * folder opens it and Back goes up; tapping a bookmark opens it in the browser; a long press
 * moves the item. The tree is kept in the app's private files.
 */
public class BookmarksActivity extends AppCompatActivity {

    private static final String FILE_NAME = "bookmarks";

    public static BookmarkTree bookmarks;
    private static Context appContext;
    private static BookmarksActivity shown;

    BookmarkFolder currentFolder;
    private final EntryAdapter adapter = new EntryAdapter();

    /**
     * Reads the tree from the app's files once; without a saved tree it starts empty.
     */
    public static void load(Context context) {
        appContext = context.getApplicationContext();
        if (bookmarks != null)
            return;
        try (ObjectInputStream in = new ObjectInputStream(appContext.openFileInput(FILE_NAME))) {
            bookmarks = (BookmarkTree) in.readObject();
        } catch (Exception e) {
            bookmarks = new BookmarkTree(appContext.getString(R.string.bookmarks_root_name));
        }
    }

    /**
     * Saves the tree and refreshes the shown list. Call after every change.
     */
    public static void onBookmarksChanged() {
        try (ObjectOutputStream out = new ObjectOutputStream(appContext.openFileOutput(FILE_NAME, MODE_PRIVATE))) {
            out.writeObject(bookmarks);
        } catch (IOException e) {
            Log.e("BookmarksActivity", "Bookmarks could not be saved: " + e);
        }
        if (shown != null)
            shown.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        load(this);
        shown = this;
        currentFolder = bookmarks.root;

        ListView listView = (ListView) findViewById(R.id.bookmarks_list);
        listView.setEmptyView(findViewById(R.id.bookmarks_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            if (item instanceof BookmarkFolder) {
                currentFolder = (BookmarkFolder) item;
                refresh();
            } else {
                MainActivity.addressBar.setText(((Bookmark) item).getUrl());
                MainActivity.instance.openAddressBarUrl(false, true, false);
                finish();
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            MoveBookmarkDialog dialog = new MoveBookmarkDialog(this);
            if (item instanceof BookmarkFolder)
                dialog.setFolderToMove((BookmarkFolder) item);
            else
                dialog.setBookmarkToMove((Bookmark) item);
            dialog.show();
            return true;
        });
        refresh();
    }

    @Override
    protected void onDestroy() {
        if (shown == this)
            shown = null;
        super.onDestroy();
    }

    void refresh() {
        adapter.notifyDataSetChanged();
        setTitle(currentFolder.getDisplayName());
    }

    @Override
    public void onBackPressed() {
        if (currentFolder.isRoot) {
            super.onBackPressed();
        } else {
            currentFolder = currentFolder.parentFolder;
            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks, menu);
        return true;
    }

    /**
     * New folder asks for a name and makes the folder in the current one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.new_folder)
            return super.onOptionsItemSelected(item);
        final EditText nameEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.bookmarks_new_folder)
                .setView(nameEdit)
                .setPositiveButton(R.string.bookmarks_new_folder_create, (dialog, which) -> {
                    currentFolder.addFolder(new BookmarkFolder(nameEdit.getText().toString()));
                    onBookmarksChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    /**
     * The current folder's folders, then its bookmarks.
     */
    class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return currentFolder.getContainedFolders().size() + currentFolder.getBookmarks().size();
        }

        @Override
        public Object getItem(int position) {
            int folders = currentFolder.getContainedFolders().size();
            return position < folders ? currentFolder.getFolder(position) : currentFolder.getBookmarks().get(position - folders);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_row, parent, false);
            Object item = getItem(position);
            boolean folder = item instanceof BookmarkFolder;
            ((TextView) row.findViewById(R.id.bookmark_title)).setText(folder ? ((BookmarkFolder) item).getDisplayName() : ((Bookmark) item).getTitle());
            ((ImageView) row.findViewById(R.id.bookmark_icon)).setImageResource(folder ? R.drawable.folder_icon : R.drawable.bookmark_icon);
            return row;
        }
    }
}
