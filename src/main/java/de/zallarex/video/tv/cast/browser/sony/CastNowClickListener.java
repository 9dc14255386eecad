/*
 * Handles the cast prompt's positive button: it clears the activity's prompt flag, then casts the
 * prompt's URL with both flags false.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class CastNowClickListener implements DialogInterface.OnClickListener {
    final CastPromptDialog owner;

    CastNowClickListener(CastPromptDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.activity.castPromptShowing = false;
        owner.activity.castVideo(owner.url, false, false);
    }
}
