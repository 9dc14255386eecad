/*
 * Runs a swipeable onboarding sequence and returns RESULT_OK to the caller when it finishes. A
 * first intro slide is always added, a notification slide only when MainActivity reports Android
 * 13 or later and POST_NOTIFICATIONS is not yet granted, and a text slide only for European
 * countries. The second slide change asks for the notification permission with request code 30.
 * The permission result handler answers with a toast and, after a denial, a dialog that can ask
 * again.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import app.util.AppStatus;

public class IntroActivity extends AppIntro2
{
    /**
     * Incremented on every onSlideChanged call; only the value 2 triggers a request, so slide
     * changes request the permission once per activity instance.
     */
    int slideChangeCount = 0;

    /**
     * Request code 30 must match the filter in onRequestPermissionsResult, or the answer is
     * ignored there.
     */
    private void requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 30);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, while tablets keep their current orientation behaviour.
        if(!MainActivity.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.addSlide(IntroSlideFactory.newInstance(getResources().getString(R.string.intro_1_title), getResources().getString(R.string.intro_1_description),
                R.drawable.icon512, Color.parseColor("#ffffff")));

        // With no MainActivity instance the version counts as 0, so the notification slide is left
        // out.
        MainActivity appInstance = MainActivity.instance;
        int androidVersion = appInstance == null ? 0 : appInstance.androidVersion;
        // Short-circuiting means the permission check through MainActivity.context only runs on
        // Android 13 or later.
        if (androidVersion >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(MainActivity.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            this.addSlide(IntroSlideFactory.newInstance(getResources().getString(R.string.intro_2_title), getResources().getString(R.string.intro_2_description),
                    R.drawable.icon512, Color.parseColor("#ffffff")));

        if (AppStatus.isEuropeanCountry())
            this.addSlide(TextSlideFactory.newInstance(getResources().getString(R.string.intro_4_title), getResources().getString(R.string.intro_4_description_free),
                    0, Color.parseColor("#ffffff")));

        // With skip hidden, the user leaves the intro through the done button.
        this.showSkipButton(false);
        this.setProgressButtonEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // RESULT_OK is set before finish() so the caller receives it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       // Results for any other request code are ignored.
       if(requestCode != 30)
           return;

        // An empty grantResults array, as from an interrupted request, is treated as a denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_post_notification_toast_granted), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_post_notification_toast_denied), Toast.LENGTH_SHORT).show();

            // The dialog only appears if the permission is still missing. Its positive button
            // sends a new request, so each further denial can show the dialog again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.permission_post_notification_denied_msg))
                        .setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPostNotificationPermission();
                            }
                        })
                        .setNegativeButton("OK", null)
                        .create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("IntroActivity", "onResume()");
        super.onResume();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Ends the same way as onDonePressed, so skipping also reports RESULT_OK.
        super.onSkipPressed(currentFragment);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // This check uses the device SDK level, while the slide choice in onCreate used
        // MainActivity's recorded androidVersion.
        super.onSlideChanged(oldFragment, newFragment);

        // Ask for the notification permission on the second slide change
        if (++this.slideChangeCount != 2 || MainActivity.instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        else requestPostNotificationPermission();
    }

    @Override
    protected void onStop() {
        Log.d("IntroActivity", "onStop()");
        super.onStop();
    }
}
