/*
 * Maps a tapped picker row to a URL. Row 1 casts the master playlist, and a row n from 2 on casts
 * variants.get(n - 2), because two rows come before the variants; for example, row 3 casts the
 * second-lowest bandwidth.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class QualityClickListener implements DialogInterface.OnClickListener {
    final QualityPickerDialog owner;
    QualityClickListener(QualityPickerDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int index) {
        if (index == 1) {
            owner.activity.castVideo(owner.masterUrl, true, false);
        } else {
            owner.activity.castVideo(owner.variants.get(index-2).getUrl(), true, false);
        }
    }
}
