package de.zallarex.video.tv.cast.browser.sony;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;

/**
 * Lists folders, one bookmark_row each. The folder being moved is greyed out and cannot be
 * tapped, so it cannot be opened and a folder is never moved into itself.
 */
public class BookmarkFolderAdapter extends BaseAdapter {
    private final List<BookmarkFolder> folders = new ArrayList<>();
    private BookmarkFolder movingFolder;

    public BookmarkFolderAdapter() {
    }

    /**
     * Shows a copy of the given list; call notifyDataSetChanged afterwards.
     */
    public void setFolders(List<BookmarkFolder> folders) {
        this.folders.clear();
        if (folders != null)
            this.folders.addAll(folders);
    }

    public void setMovingFolder(BookmarkFolder folder) {
        this.movingFolder = folder;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public BookmarkFolder getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return movingFolder == null || !folders.contains(movingFolder);
    }

    @Override
    public boolean isEnabled(int position) {
        return folders.get(position) != movingFolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_row, parent, false);
        BookmarkFolder folder = folders.get(position);
        ((TextView) row.findViewById(R.id.bookmark_title)).setText(folder.getDisplayName());
        ((ImageView) row.findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.folder_icon);
        // Rows are recycled, so the alpha is set on every call.
        row.setAlpha(folder == movingFolder ? 0.35f : 1f);
        return row;
    }
}
