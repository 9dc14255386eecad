/*
 * Runs on the UI thread once the playlist is parsed, passing the master URL and the sorted
 * variants to showQualityPicker.
 */
package de.zallarex.video.tv.cast.browser.sony;

class ShowQualityPickerRunnable
        implements Runnable {
    final PlaylistCallback owner;

    ShowQualityPickerRunnable(PlaylistCallback owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.showQualityPicker(owner.url, owner.activity.streamVariants);
    }
}
