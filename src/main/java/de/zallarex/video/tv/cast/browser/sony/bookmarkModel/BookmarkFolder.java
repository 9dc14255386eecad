package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A folder of the bookmark tree. Its folders and bookmarks keep the order they were added in.
 * Internal names are unique among the siblings of one folder; adding an item whose name is
 * taken there gives it a new one.
 */
public class BookmarkFolder {
    String displayName;
    String internalName;
    /**
     * True only for the tree's root, which has no parentFolder.
     */
    public boolean isRoot;
    /**
     * The folder holding this one; null for the root and for a folder in none.
     */
    public BookmarkFolder parentFolder;
    private final List<BookmarkFolder> containedFolders = new ArrayList<>();
    private final List<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkFolder(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
        this.internalName = newInternalName();
    }

    static String newInternalName() {
        return UUID.randomUUID().toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * The subfolders, read-only: change them through addFolder and removeFolder.
     */
    public List<BookmarkFolder> getContainedFolders() {
        return Collections.unmodifiableList(containedFolders);
    }

    public BookmarkFolder getFolder(int position) {
        return containedFolders.get(position);
    }

    /**
     * The bookmarks, read-only: change them through addBookmark and removeBookmark.
     */
    public List<Bookmark> getBookmarks() {
        return Collections.unmodifiableList(bookmarks);
    }

    /**
     * Whether folder is this one or lies below it.
     */
    public boolean contains(BookmarkFolder folder) {
        for (BookmarkFolder f = folder; f != null; f = f.parentFolder) {
            if (f == this)
                return true;
        }
        return false;
    }

    /**
     * Puts the folder at the end of this one, taking it out of any folder still holding it.
     * A folder is never added into itself or below itself, and the root into none; such a call
     * does nothing.
     */
    public void addFolder(BookmarkFolder folder) {
        if (folder == null || folder.isRoot || folder.contains(this))
            return;
        if (folder.parentFolder != null)
            folder.parentFolder.containedFolders.remove(folder);
        while (findFolder(folder.internalName) != null)
            folder.internalName = newInternalName();
        folder.parentFolder = this;
        folder.isRoot = false;
        containedFolders.add(folder);
    }

    /**
     * Takes the subfolder with this internal name out, with its contents; returns it, or null
     * if there is none.
     */
    public BookmarkFolder removeFolder(String internalName) {
        BookmarkFolder folder = findFolder(internalName);
        if (folder != null) {
            containedFolders.remove(folder);
            folder.parentFolder = null;
        }
        return folder;
    }

    /**
     * Puts the bookmark at the end of this folder, taking it out of any folder still holding it.
     */
    public void addBookmark(Bookmark bookmark) {
        if (bookmark == null)
            return;
        if (bookmark.inFolder != null)
            bookmark.inFolder.bookmarks.remove(bookmark);
        while (findBookmark(bookmark.internalName) != null)
            bookmark.internalName = newInternalName();
        bookmark.inFolder = this;
        bookmarks.add(bookmark);
    }

    /**
     * Takes the bookmark with this internal name out; returns it, or null if there is none.
     */
    public Bookmark removeBookmark(String internalName) {
        Bookmark bookmark = findBookmark(internalName);
        if (bookmark != null) {
            bookmarks.remove(bookmark);
            bookmark.inFolder = null;
        }
        return bookmark;
    }

    private BookmarkFolder findFolder(String internalName) {
        for (BookmarkFolder f : containedFolders) {
            if (f.internalName.equals(internalName))
                return f;
        }
        return null;
    }

    private Bookmark findBookmark(String internalName) {
        for (Bookmark b : bookmarks) {
            if (b.internalName.equals(internalName))
                return b;
        }
        return null;
    }
}
