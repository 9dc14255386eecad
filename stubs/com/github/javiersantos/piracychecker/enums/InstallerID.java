// Stand-in for PiracyChecker's InstallerID (com.github.javiersantos:piracychecker).
package com.github.javiersantos.piracychecker.enums;

/**
 * Stores an app may be installed from.
 */
public enum InstallerID {
    GOOGLE_PLAY
}
