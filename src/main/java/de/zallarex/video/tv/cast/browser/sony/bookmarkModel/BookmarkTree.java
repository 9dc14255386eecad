package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

import java.io.Serializable;

/**
 * The whole bookmark tree, held through its root.
 */
public class BookmarkTree implements Serializable {
    public final BookmarkFolder root;

    public BookmarkTree(String rootName) {
        root = new BookmarkFolder(rootName);
        root.isRoot = true;
    }
}
