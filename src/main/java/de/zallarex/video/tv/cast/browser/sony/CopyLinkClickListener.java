/*
 * Handles the prompt's copy button: it clears the activity's cast-prompt flag and passes the
 * prompt's URL to the activity's copyLink.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class CopyLinkClickListener implements DialogInterface.OnClickListener {
    final CastPromptDialog owner;

    CopyLinkClickListener(CastPromptDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.activity.castPromptShowing = false;
        owner.activity.copyLink(owner.url);
    }
}
