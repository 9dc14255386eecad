/*
 * Hands an intent to the activity at once, or waits 500 ms first if the static delayIntentHandling
 * flag is set.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.Intent;
import android.os.Handler;

class DelayedIntentHandler
        implements Runnable {
    final MainActivity activity;
    final Intent intent;

    DelayedIntentHandler(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        // The wait happens only once, because DelayedIntentTask handles the intent without
        // checking the flag again. new Handler() binds to the calling thread's looper.
        if (!MainActivity.delayIntentHandling) {
            activity.handleIntent(intent);
        } else {
            (new Handler()).postDelayed(new DelayedIntentTask(this), 500L);
        }
    }
}
