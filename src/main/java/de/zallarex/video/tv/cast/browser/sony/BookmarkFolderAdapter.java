package de.zallarex.video.tv.cast.browser.sony;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.zallarex.video.tv.cast.browser.sony.bookmarkModel.BookmarkFolder;

/**
 * Lists the folders it is given, one bookmark_row each. The folder being moved is greyed out
 * and cannot be tapped, so a folder is never moved into itself.
 */
public class BookmarkFolderAdapter extends BaseAdapter {
    private List<BookmarkFolder> folders = new ArrayList<>();
    private BookmarkFolder movingFolder;

    public void setFolders(List<BookmarkFolder> folders) {
        this.folders = folders;
    }

    public void setMovingFolder(BookmarkFolder folder) {
        movingFolder = folder;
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
    public boolean isEnabled(int position) {
        return folders.get(position) != movingFolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_row, parent, false);
        ((TextView) row.findViewById(R.id.bookmark_title)).setText(folders.get(position).getDisplayName());
        row.setAlpha(folders.get(position) == movingFolder ? 0.35f : 1f);
        return row;
    }
}
