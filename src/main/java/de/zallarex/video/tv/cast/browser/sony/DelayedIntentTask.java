/*
 * The delayed half of DelayedIntentHandler: after the 500 ms wait, it passes the held intent to
 * handleIntent.
 */
package de.zallarex.video.tv.cast.browser.sony;

class DelayedIntentTask implements Runnable {
    final DelayedIntentHandler owner;

    DelayedIntentTask(DelayedIntentHandler owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.handleIntent(owner.intent);
    }
}
