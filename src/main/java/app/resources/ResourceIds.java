/*
 * Re-exports the generated R.id.service id as a plain constant.
 */
package app.resources;

import de.zallarex.video.tv.cast.browser.sony.R;

public final class ResourceIds {

	public static final int resourceId = R.id.service;

}
