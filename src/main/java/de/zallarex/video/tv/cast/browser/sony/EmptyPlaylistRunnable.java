/*
 * Used when a master playlist yields no usable variants: it casts the playlist URL itself, on the
 * UI thread.
 */
package de.zallarex.video.tv.cast.browser.sony;

class EmptyPlaylistRunnable
        implements Runnable {
    final PlaylistCallback owner;

    EmptyPlaylistRunnable(PlaylistCallback owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.castVideo(owner.url, true, false);
    }
}
