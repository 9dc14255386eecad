/*
 * When the probe finds an HTML page, loads that URL in the browser by writing it to the address
 * bar and opening it.
 */
package de.zallarex.video.tv.cast.browser.sony;

class ShowSuccessRunnable implements Runnable {
    final HttpFetchTask task;

    ShowSuccessRunnable(HttpFetchTask task) {
        this.task = task;
    }

    public void run() {
        MainActivity.addressBar.setText(task.thread.url);
        task.thread.activity.openAddressBarUrl(false, true, false);
    }
}
