package de.zallarex.video.tv.cast.browser.sony.bookmarkModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole bookmark tree, held through its root, and its JSON form:
 * a folder is {"name", "id", "folders": [...], "bookmarks": [{"title", "url", "id"}]}.
 */
public class BookmarkTree {
    public final BookmarkFolder root;

    public BookmarkTree(String rootName) {
        root = new BookmarkFolder(rootName);
        root.isRoot = true;
    }

    /**
     * Builds the tree saved by toJson. The root takes rootName, whatever name was saved.
     */
    public static BookmarkTree fromJson(String json, String rootName) throws JSONException {
        BookmarkTree tree = new BookmarkTree(rootName);
        JSONObject object = new JSONObject(json);
        tree.root.internalName = object.optString("id", tree.root.internalName);
        readContents(tree.root, object);
        return tree;
    }

    private static void readContents(BookmarkFolder folder, JSONObject object) throws JSONException {
        JSONArray folders = object.optJSONArray("folders");
        if (folders != null) {
            for (int i = 0; i < folders.length(); i++) {
                JSONObject o = folders.getJSONObject(i);
                BookmarkFolder child = new BookmarkFolder(o.optString("name", ""));
                child.internalName = o.optString("id", child.internalName);
                folder.addFolder(child);
                readContents(child, o);
            }
        }
        JSONArray bookmarks = object.optJSONArray("bookmarks");
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject o = bookmarks.getJSONObject(i);
                Bookmark bookmark = new Bookmark(o.optString("title", ""), o.optString("url", ""));
                bookmark.internalName = o.optString("id", bookmark.internalName);
                folder.addBookmark(bookmark);
            }
        }
    }

    public String toJson() throws JSONException {
        return write(root).toString();
    }

    private static JSONObject write(BookmarkFolder folder) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", folder.displayName);
        object.put("id", folder.internalName);
        JSONArray folders = new JSONArray();
        for (BookmarkFolder child : folder.getContainedFolders())
            folders.put(write(child));
        object.put("folders", folders);
        JSONArray bookmarks = new JSONArray();
        for (Bookmark bookmark : folder.getBookmarks()) {
            JSONObject o = new JSONObject();
            o.put("title", bookmark.title);
            o.put("url", bookmark.url);
            o.put("id", bookmark.internalName);
            bookmarks.put(o);
        }
        object.put("bookmarks", bookmarks);
        return object;
    }
}
