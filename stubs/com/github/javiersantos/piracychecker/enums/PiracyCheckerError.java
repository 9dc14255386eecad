// Stand-in for PiracyChecker's PiracyCheckerError (com.github.javiersantos:piracychecker).
package com.github.javiersantos.piracychecker.enums;

/**
 * Why a licence check refused.
 */
public enum PiracyCheckerError {
    NOT_LICENSED("The licence of this app could not be confirmed.");

    private final String text;

    PiracyCheckerError(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
