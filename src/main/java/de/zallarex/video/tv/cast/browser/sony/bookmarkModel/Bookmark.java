package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

/**
 * A saved page: its title and URL, an internal name unique within its folder, and the folder
 * holding it (null while in none).
 */
public class Bookmark {
    String title;
    String url;
    String internalName;
    BookmarkFolder inFolder;

    public Bookmark(String title, String url) {
        this.title = title == null ? "" : title;
        this.url = url == null ? "" : url;
        this.internalName = BookmarkFolder.newInternalName();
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
