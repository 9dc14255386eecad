/*
 * Runs when the playlist request fails at the network level: the original URL is cast directly
 * instead of a chosen variant.
 */
package de.zallarex.video.tv.cast.browser.sony;

class PlayUrlFallbackRunnable
        implements Runnable {
    final PlaylistCallback owner;

    PlayUrlFallbackRunnable(PlaylistCallback owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.castVideo(owner.url, true, false);
    }
}
