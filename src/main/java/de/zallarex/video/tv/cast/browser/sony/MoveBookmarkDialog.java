/*
 * Dialog that lets the user browse the bookmark folder tree from its root and move a chosen
 * bookmark or folder into the folder currently shown. Tapping a folder descends into it, and the
 * back button climbs to the parent, hiding itself again at the root. "Move here" removes the item
 * from its old parent by internal name, adds it to the current folder, calls
 * BookmarksActivity.onBookmarksChanged and dismisses. The caller sets the item through
 * setBookmarkToMove or setFolderToMove after construction; until then the button does nothing.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;

public class MoveBookmarkDialog extends Dialog {
    Context context;
    /**
     * Navigation starts at the root of the shared bookmarks tree for each new dialog.
     */
    BookmarkFolder currentFolder = BookmarksActivity.bookmarks.root;
    BookmarkFolderAdapter folderAdapter;
    RelativeLayout contentLayout;
    BookmarkFolder folderToMove;
    Bookmark bookmarkToMove;

    public MoveBookmarkDialog(Context context) {
        super(context);
        this.context = context;
        contentLayout = (RelativeLayout) ((LayoutInflater) MainActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmarks_move_dialog, null);
        setContentView(contentLayout);
        setTitle(MainActivity.instance.getResources().getString(R.string.bookmark_move) + "...");
        final ListView folderList = (ListView) findViewById(R.id.bookmarksfolder_list);
        folderList.setCacheColorHint(0);
        folderAdapter = new BookmarkFolderAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // On API levels up to Honeycomb, row titles and icons are forced to white.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    TextView t = (TextView) v.findViewById(R.id.bookmark_title);
                    if (t != null)
                        t.setTextColor(Color.WHITE);
                    ImageView i = (ImageView) v.findViewById(R.id.bookmark_icon);
                    if (i != null)
                        i.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                return v;
            }
        };
        folderAdapter.setFolders(currentFolder.getContainedFolders());
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used as a child index of currentFolder, which works
                // because the adapter lists exactly currentFolder.getContainedFolders().
                currentFolder = currentFolder.getFolder(position);
                folderAdapter.setFolders(currentFolder.getContainedFolders());
                folderAdapter.notifyDataSetChanged();
                ((TextView) (contentLayout.findViewById(R.id.current_location))).setText(currentFolder.getDisplayName());
                // After descending the current folder is no longer the root, so the back button is
                // shown.
                contentLayout.findViewById(R.id.folder_back).setVisibility(View.VISIBLE);
            }
        });
        contentLayout.findViewById(R.id.folder_back).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // At the root there is no parent, so the click does nothing.
                if (!currentFolder.isRoot) {
                    currentFolder = currentFolder.parentFolder;
                    if (currentFolder.isRoot) {
                        contentLayout.findViewById(R.id.folder_back).setVisibility(View.GONE);
                    }
                    folderAdapter.setFolders(currentFolder.getContainedFolders());
                    folderAdapter.notifyDataSetChanged();
                    ((TextView) (contentLayout.findViewById(R.id.current_location))).setText(currentFolder.getDisplayName());
                }
            }
        });

        contentLayout.findViewById(R.id.btn_move_here).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If both a folder and a bookmark were set, both moves run into the same target
                // folder.
                if (folderToMove != null) {
                    folderToMove.parentFolder.removeFolder(folderToMove.getInternalName());
                    currentFolder.addFolder(folderToMove);
                    BookmarksActivity.onBookmarksChanged();
                    MoveBookmarkDialog.this.dismiss();
                }
                if (bookmarkToMove != null) {
                    System.out.println(bookmarkToMove.getInFolder().getDisplayName());
                    bookmarkToMove.getInFolder().removeBookmark(bookmarkToMove.getInternalName());
                    currentFolder.addBookmark(bookmarkToMove);
                    BookmarksActivity.onBookmarksChanged();
                    MoveBookmarkDialog.this.dismiss();
                }
            }
        });
    }

    public void setBookmarkToMove(Bookmark bookmark) {
        this.bookmarkToMove = bookmark;
    }

    public void setFolderToMove(BookmarkFolder folder) {
        this.folderToMove = folder;
        // Unlike setBookmarkToMove, this also hands the folder to the adapter.
        folderAdapter.setMovingFolder(folder);
    }
}
