/*
 * The quality picker's cancel button closes the dialog without casting. The owner reference is
 * stored but never read.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final QualityPickerDialog owner;
    DismissClickListener(QualityPickerDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int index) {
        dialog.dismiss();
    }
}
