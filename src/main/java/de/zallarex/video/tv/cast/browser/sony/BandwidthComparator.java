/*
 * Orders stream variants by their numeric bandwidth, lowest first, so a sorted list runs from the
 * smallest bandwidth to the largest.
 */
package de.zallarex.video.tv.cast.browser.sony;

import java.util.Comparator;

class BandwidthComparator
        implements Comparator<MainActivity.StreamVariant> {
    final PlaylistCallback owner;

    BandwidthComparator(PlaylistCallback owner) {
        this.owner = owner;
    }

    /**
     * Both bandwidth strings are parsed as integers. If either one fails to parse, the exception
     * is swallowed and the pair compares as equal (0).
     */
    public int compare(MainActivity.StreamVariant variant, MainActivity.StreamVariant other) {
        try {
            Integer bandwidth = Integer.parseInt(variant.getBandwidth());
            Integer otherBandwidth = Integer.parseInt(other.getBandwidth());
            if (bandwidth != null && otherBandwidth != null) {
                return bandwidth.compareTo(otherBandwidth);
            }
        } catch (Exception exception) {
        }
        return 0;
    }
}
