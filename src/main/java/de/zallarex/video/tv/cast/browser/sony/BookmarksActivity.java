package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkTree;

/**
 * Browses the bookmark tree one folder at a time: its folders, then its bookmarks. Tapping a
 * folder opens it and Back goes up; tapping a bookmark opens it in the browser; a long press
 * moves the item. The tree is kept as JSON in the app's private files.
 */
public class BookmarksActivity extends AppCompatActivity {

    private static final String TAG = "BookmarksActivity";
    private static final String FILE_NAME = "bookmarks.json";
    private static final String STATE_PATH = "folder_path";

    /**
     * The shared tree; null until load(Context).
     */
    public static BookmarkTree bookmarks;
    private static Context appContext;
    private static WeakReference<BookmarksActivity> running;

    private Toolbar toolbar;
    private ListView listView;
    private final EntryAdapter adapter = new EntryAdapter();
    BookmarkFolder currentFolder;

    /**
     * Loads the tree from storage once; later calls keep the tree in memory. A missing or
     * unreadable file gives an empty tree.
     */
    public static void load(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (bookmarks != null)
            return;
        String rootName = appContext.getString(R.string.bookmarks_root_name);
        File file = new File(appContext.getFilesDir(), FILE_NAME);
        if (file.exists() || new File(file.getPath() + ".bak").exists()) {
            try {
                byte[] data = new AtomicFile(file).readFully();
                bookmarks = BookmarkTree.fromJson(new String(data, StandardCharsets.UTF_8), rootName);
            } catch (Exception e) {
                Log.e(TAG, "Bookmarks could not be read: " + e);
            }
        }
        if (bookmarks == null)
            bookmarks = new BookmarkTree(rootName);
    }

    /**
     * Saves the tree and refreshes a running BookmarksActivity. Call after every change.
     */
    public static void onBookmarksChanged() {
        save();
        BookmarksActivity activity = running == null ? null : running.get();
        if (activity != null)
            activity.refresh();
    }

    private static void save() {
        if (bookmarks == null || appContext == null)
            return;
        AtomicFile file = new AtomicFile(new File(appContext.getFilesDir(), FILE_NAME));
        FileOutputStream out = null;
        try {
            byte[] data = bookmarks.toJson().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(data);
            file.finishWrite(out);
        } catch (Exception e) {
            Log.e(TAG, "Bookmarks could not be saved: " + e);
            if (out != null)
                file.failWrite(out);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // Up behaves like Back: one folder up, or close at the root.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Throwable t) {
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
                alertDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
                alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        setupToolbar();
        load(this);
        running = new WeakReference<>(this);

        currentFolder = bookmarks.root;
        // After recreation, reopen the folder that was shown, as far as it still exists.
        if (savedInstanceState != null) {
            ArrayList<String> path = savedInstanceState.getStringArrayList(STATE_PATH);
            if (path != null) {
                for (String name : path) {
                    BookmarkFolder next = null;
                    for (BookmarkFolder f : currentFolder.getContainedFolders()) {
                        if (f.getInternalName().equals(name))
                            next = f;
                    }
                    if (next == null)
                        break;
                    currentFolder = next;
                }
            }
        }

        listView = (ListView) findViewById(R.id.bookmarks_list);
        listView.setEmptyView(findViewById(R.id.bookmarks_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof BookmarkFolder) {
                    showFolder((BookmarkFolder) item);
                } else {
                    openBookmark((Bookmark) item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // MoveBookmarkDialog inflates through MainActivity.instance.
                if (MainActivity.instance == null)
                    return false;
                Object item = adapter.getItem(position);
                MoveBookmarkDialog dialog = new MoveBookmarkDialog(BookmarksActivity.this);
                if (item instanceof BookmarkFolder) {
                    dialog.setFolderToMove((BookmarkFolder) item);
                } else {
                    dialog.setBookmarkToMove((Bookmark) item);
                }
                dialog.show();
                return true;
            }
        });
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> path = new ArrayList<>();
        for (BookmarkFolder f = currentFolder; f != null && !f.isRoot; f = f.parentFolder)
            path.add(0, f.getInternalName());
        outState.putStringArrayList(STATE_PATH, path);
    }

    @Override
    protected void onDestroy() {
        if (running != null && running.get() == this)
            running = null;
        super.onDestroy();
    }

    /**
     * Shows the current folder again; falls back to the root if that folder left the tree.
     */
    void refresh() {
        BookmarkFolder top = currentFolder;
        while (top != null && !top.isRoot)
            top = top.parentFolder;
        if (top != bookmarks.root)
            currentFolder = bookmarks.root;
        adapter.setFolder(currentFolder);
        adapter.notifyDataSetChanged();
        setTitle(currentFolder.getDisplayName());
    }

    void showFolder(BookmarkFolder folder) {
        currentFolder = folder;
        refresh();
        listView.setSelection(0);
    }

    void openBookmark(Bookmark bookmark) {
        if (MainActivity.instance != null && MainActivity.addressBar != null) {
            MainActivity.addressBar.setText(bookmark.getUrl());
            MainActivity.instance.openAddressBarUrl(false, true, false);
        } else {
            // No browser running: start it with the URL to view.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookmark.getUrl()), this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (currentFolder != null && !currentFolder.isRoot && currentFolder.parentFolder != null) {
            showFolder(currentFolder.parentFolder);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.new_folder) {
            askNewFolder();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a name and makes a folder of it in the current folder; an empty name gives the
     * default one.
     */
    void askNewFolder() {
        final EditText nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.bookmarks_new_folder_hint);
        FrameLayout frame = new FrameLayout(this);
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(nameEdit);
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bookmarks_new_folder_title)
                    .setView(frame)
                    .setPositiveButton(R.string.bookmarks_new_folder_create, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = nameEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(name))
                                name = getResources().getString(R.string.bookmarks_new_folder_default);
                            currentFolder.addFolder(new BookmarkFolder(name));
                            onBookmarksChanged();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * The current folder's folders, then its bookmarks; copies, taken on each setFolder.
     */
    static class EntryAdapter extends BaseAdapter {
        private final List<BookmarkFolder> folders = new ArrayList<>();
        private final List<Bookmark> bookmarkList = new ArrayList<>();

        void setFolder(BookmarkFolder folder) {
            folders.clear();
            bookmarkList.clear();
            folders.addAll(folder.getContainedFolders());
            bookmarkList.addAll(folder.getBookmarks());
        }

        @Override
        public int getCount() {
            return folders.size() + bookmarkList.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < folders.size())
                return folders.get(position);
            return bookmarkList.get(position - folders.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < folders.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_row, parent, false);
            TextView title = (TextView) row.findViewById(R.id.bookmark_title);
            ImageView icon = (ImageView) row.findViewById(R.id.bookmark_icon);
            Object item = getItem(position);
            if (item instanceof BookmarkFolder) {
                title.setText(((BookmarkFolder) item).getDisplayName());
                icon.setImageResource(R.drawable.folder_icon);
            } else {
                Bookmark bookmark = (Bookmark) item;
                // A bookmark without a title shows its URL.
                title.setText(TextUtils.isEmpty(bookmark.getTitle()) ? bookmark.getUrl() : bookmark.getTitle());
                icon.setImageResource(R.drawable.bookmark_icon);
            }
            return row;
        }
    }
}
