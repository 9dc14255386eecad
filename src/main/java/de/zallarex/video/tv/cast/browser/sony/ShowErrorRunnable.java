/*
 * After a failed probe, loads the probed URL in the browser by writing it to the address bar and
 * opening it.
 */
package de.zallarex.video.tv.cast.browser.sony;

class ShowErrorRunnable implements Runnable {
    final HttpFetchTask task;

    ShowErrorRunnable(HttpFetchTask task) {
        this.task = task;
    }

    public void run() {
        MainActivity.addressBar.setText(task.thread.url);
        task.thread.activity.openAddressBarUrl(false, true, false);
    }
}
