package de.zallarex.video.tv.cast.browser.sony;

import java.util.Comparator;

class BandwidthComparator
        implements Comparator<MainActivity.StreamVariant> {
    final PlaylistCallback owner;

    BandwidthComparator(PlaylistCallback owner) {
        this.owner = owner;
    }

    /**
     * Compares numerically, so "900000" sorts before "1500000". A value that doesn't parse makes
     * the pair compare equal.
     */
    public int compare(MainActivity.StreamVariant streamvariant, MainActivity.StreamVariant streamvariant1) {
        try {
            Integer integer = Integer.parseInt(streamvariant.getBandwidth());
            Integer integer1 = Integer.parseInt(streamvariant1.getBandwidth());
            if (integer != null && integer1 != null) {
                return integer.compareTo(integer1);
            }
        } catch (Exception exception) {
        }
        return 0;
    }
}
