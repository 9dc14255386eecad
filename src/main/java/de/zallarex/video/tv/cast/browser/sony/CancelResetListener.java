/*
 * Clears the activity's cast-prompt flag when the cast prompt is cancelled, which each of the
 * prompt's buttons also does.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class CancelResetListener implements DialogInterface.OnCancelListener {
    final CastPromptDialog owner;

    CancelResetListener(CastPromptDialog owner) {
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        owner.activity.castPromptShowing = false;
    }
}
