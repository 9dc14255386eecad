/*
 * Carries the two flags for updateUi. When run from any thread, it posts a UiUpdateTask that
 * applies them on the UI thread.
 */
package de.zallarex.video.tv.cast.browser.sony;

class UiPostRunnable
        implements Runnable {
    final MainActivity activity;
    final boolean showBar;
    final boolean searching;

    UiPostRunnable(MainActivity activity, boolean showBar, boolean searching) {
        this.activity = activity;
        this.showBar = showBar;
        this.searching = searching;
    }

    public void run() {
        activity.runOnUiThread(new UiUpdateTask(this));
    }
}
