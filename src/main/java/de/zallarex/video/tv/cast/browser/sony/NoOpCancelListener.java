/*
 * Cancel listener for the quality picker that does nothing, so cancelling only closes the dialog.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class NoOpCancelListener
        implements DialogInterface.OnCancelListener {
    final QualityPickerDialog owner;

    NoOpCancelListener(QualityPickerDialog owner) {
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
    }
}
