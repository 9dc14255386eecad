package de.zallarex.video.tv.cast.browser.sony;

/**
 * Hops to the UI thread and hands both flags to updateUi, since it may touch views.
 */
class UiPostRunnable
        implements Runnable {
    final MainActivity activity;
    final boolean first;
    final boolean second;

    UiPostRunnable(MainActivity activity, boolean first, boolean second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    public void run() {
        activity.runOnUiThread(new UiUpdateTask(this));
    }
}
