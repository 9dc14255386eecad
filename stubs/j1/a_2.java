// Stand-in for PiracyChecker's result callback (com.github.javiersantos:piracychecker), under the first
// commit's shrunk name j1.a_2.
package j1;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

/**
 * Hears the licence check's result.
 */
public interface a_2 {
    /**
     * The app is licensed.
     */
    void a();

    /**
     * The app is not licensed, or the licence could not be confirmed.
     */
    void b(PiracyCheckerError error);
}
