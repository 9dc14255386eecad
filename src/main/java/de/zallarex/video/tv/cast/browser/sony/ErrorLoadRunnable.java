/*
 * Used when the playlist request returns status 400 or higher: it casts the original URL
 * unchanged, on the UI thread.
 */
package de.zallarex.video.tv.cast.browser.sony;

class ErrorLoadRunnable
        implements Runnable {
    final PlaylistCallback owner;

    ErrorLoadRunnable(PlaylistCallback owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.castVideo(owner.url, true, false);
    }
}
