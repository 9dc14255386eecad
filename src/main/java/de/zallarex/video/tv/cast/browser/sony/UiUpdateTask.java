/*
 * The UI-thread half of UiPostRunnable: it calls updateUi with the carried showBar and searching
 * values.
 */
package de.zallarex.video.tv.cast.browser.sony;

class UiUpdateTask implements Runnable {
    final UiPostRunnable post;

    UiUpdateTask(UiPostRunnable post) {
        this.post = post;
    }

    public void run() {
        post.activity.updateUi(post.showBar, post.searching);
    }
}
