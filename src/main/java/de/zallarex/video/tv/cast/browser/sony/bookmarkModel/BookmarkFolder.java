package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A folder of the bookmark tree: its folders and bookmarks in the order they were added. The
 * internal name is a random UUID, so it is unique among the folder's siblings.
 */
public class BookmarkFolder implements Serializable {
    String displayName;
    String internalName = UUID.randomUUID().toString();
    /**
     * True only for the tree's root, which has no parentFolder.
     */
    public boolean isRoot;
    public BookmarkFolder parentFolder;
    List<BookmarkFolder> containedFolders = new ArrayList<>();
    List<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkFolder(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    public List<BookmarkFolder> getContainedFolders() {
        return containedFolders;
    }

    public BookmarkFolder getFolder(int position) {
        return containedFolders.get(position);
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void addFolder(BookmarkFolder folder) {
        folder.parentFolder = this;
        containedFolders.add(folder);
    }

    public void removeFolder(String internalName) {
        for (BookmarkFolder folder : containedFolders) {
            if (folder.internalName.equals(internalName)) {
                containedFolders.remove(folder);
                folder.parentFolder = null;
                return;
            }
        }
    }

    public void addBookmark(Bookmark bookmark) {
        bookmark.inFolder = this;
        bookmarks.add(bookmark);
    }

    public void removeBookmark(String internalName) {
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.internalName.equals(internalName)) {
                bookmarks.remove(bookmark);
                bookmark.inFolder = null;
                return;
            }
        }
    }
}
