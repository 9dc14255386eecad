package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

import java.io.Serializable;
import java.util.UUID;

/**
 * A saved page: its title and URL, an internal name, and the folder holding it.
 */
public class Bookmark implements Serializable {
    String title;
    String url;
    String internalName = UUID.randomUUID().toString();
    BookmarkFolder inFolder;

    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * Set by BookmarkFolder.addBookmark and cleared by removeBookmark.
     */
    public BookmarkFolder getInFolder() {
        return inFolder;
    }
}
