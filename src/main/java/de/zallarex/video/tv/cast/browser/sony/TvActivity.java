/*
 * Activity that shows the activity_tv layout and logs its stop, resume, destroy and pause
 * lifecycle events.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class TvActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the activity stays
        // alive.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("AboutActivityStop", "This Activity was stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("AboutActivityResume", "This Activity was resumed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("AboutActivityDestroy", "This Activity was destroyed");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("AboutActivityPause", "This Activity was paused");
    }
}
