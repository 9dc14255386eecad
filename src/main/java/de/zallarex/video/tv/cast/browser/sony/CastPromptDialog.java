/*
 * Runs on the UI thread to announce a detected video: it updates the tap-to-cast bar, then shows a
 * dialog offering to cast, copy or open the URL. The three button listeners and the cancel
 * listener each hold this object and read its activity and url, and each of them resets
 * activity.castPromptShowing. The bar text and the stored cast URLs come from
 * activity.detectedVideoUrl, while the dialog's message and buttons use the url passed in.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

class CastPromptDialog implements Runnable {
    final MainActivity activity;
    final String url;

    CastPromptDialog(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void run() {
        // The label depends on the page: on matching pages it shows the page title, for a
        // googlevideo.com stream a fixed "Embedded Video", and otherwise the raw detected URL.
        if (activity.currentPageUrl != null && (activity.currentPageUrl.toLowerCase().contains("youtube.com") || activity.currentPageUrl.toLowerCase().contains("castapp.example/tv-cast"))) {
            activity.tapToCastText.setText(activity.getResources().getString(R.string.browser_tap_here_to_cast) + " " + activity.pageTitle);
        } else if (activity.detectedVideoUrl != null && activity.detectedVideoUrl.contains("googlevideo.com")) {
            activity.tapToCastText.setText(activity.getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
        } else {
            activity.tapToCastText.setText(activity.getResources().getString(R.string.browser_tap_here_to_cast) + " " + activity.detectedVideoUrl);
        }
        // The progress view is hidden once a video is found.
        activity.castProgressView.setVisibility(View.GONE);
        // The bar becomes clickable, and castVideoUrl and lastVideoUrl are set before the dialog
        // is built, so they keep the detected URL even if the dialog fails to show.
        activity.tapToCastText.setOnClickListener(activity.castClickListener);
        activity.castVideoUrl = activity.detectedVideoUrl;
        activity.lastVideoUrl = activity.detectedVideoUrl;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activityContext);
            builder.setTitle(activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now_title));
            // The message format string takes the URL as its argument. The positive button casts,
            // the negative button copies and the neutral button opens the link in the browser.
            builder.setMessage(String.format(activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now_msg), url)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now), new CastNowClickListener(this)).setNegativeButton(activity.getResources().getString(R.string.browser_videolink_copy), new CopyLinkClickListener(this)).setNeutralButton(activity.getResources().getString(R.string.cast_fullscreen_popup_open_link), new OpenLinkClickListener(this)).setOnCancelListener(new CancelResetListener(this));
            builder.create().show();
        } catch (WindowManager.BadTokenException w) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }
}
