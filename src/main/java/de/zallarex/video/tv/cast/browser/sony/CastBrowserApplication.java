/*
 * Application class that adds nothing beyond the multidex support it inherits.
 */
package de.zallarex.video.tv.cast.browser.sony;

import androidx.multidex.MultiDexApplication;

public class CastBrowserApplication extends MultiDexApplication {

}
