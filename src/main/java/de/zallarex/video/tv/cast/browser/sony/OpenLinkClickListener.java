/*
 * The prompt's open-link button clears the activity's prompt flag, writes the URL into the static
 * address bar and opens it through openAddressBarUrl.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.DialogInterface;

class OpenLinkClickListener implements DialogInterface.OnClickListener {
    final CastPromptDialog owner;

    OpenLinkClickListener(CastPromptDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.activity.castPromptShowing = false;
        // openAddressBarUrl takes no URL argument, so the URL is placed in the address bar before
        // the call.
        MainActivity.addressBar.setText(owner.url);
        owner.activity.openAddressBarUrl(false, true, false);
    }
}
