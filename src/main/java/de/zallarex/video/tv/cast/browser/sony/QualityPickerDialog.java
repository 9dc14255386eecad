/*
 * Shows the quality picker on the UI thread: a message row, an adaptive-quality row, then one row
 * per variant labeled by its resolution, in the list's order. QualityAdapter draws the rows, and
 * QualityClickListener turns a tapped index back into a URL. The row order built here must
 * therefore match that listener's offset of two.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

class QualityPickerDialog implements Runnable {
    final MainActivity activity;
    final ArrayList<MainActivity.StreamVariant> variants;
    final String masterUrl;
    QualityPickerDialog(MainActivity activity, ArrayList<MainActivity.StreamVariant> variants, String masterUrl) {
        this.activity = activity;
        this.variants = variants;
        this.masterUrl = masterUrl;
    }

    public void run() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activityContext);
            builder.setTitle(activity.getResources().getString(R.string.cast_hls_quality_picker_title));
            // Index layout: 0 is the message, 1 is adaptive quality, and from 2 on each row is
            // variants.get(index - 2).
            ArrayList<String> entries = new ArrayList<>();

            entries.add(activity.getResources().getString(R.string.cast_hls_quality_picker_msg));

            // add the "Adaptive quality" option
            entries.add(activity.getResources().getString(R.string.cast_hls_quality_picker_adaptive_quality));

            // add quality pick options
            for (int i = 0; i < variants.size(); i++) {
                // A variant without RESOLUTION gives an empty label.
                entries.add(variants.get(i).getResolution());
            }


            // The same list is passed both as the adapter's data and as the items it reads its
            // text from.
            QualityAdapter adapter = new QualityAdapter(this, MainActivity.activityContext, R.layout.select_dialog_item_cast, entries, entries);
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DismissClickListener(this));
            builder.setAdapter(adapter, new QualityClickListener(this));
            builder.setCancelable(true);
            builder.setOnCancelListener(new NoOpCancelListener(this));
            builder.create().show();
        } catch (WindowManager.BadTokenException w) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }
}
