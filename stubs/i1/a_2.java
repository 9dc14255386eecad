// Stand-in for the PiracyChecker licence checker (com.github.javiersantos:piracychecker), under the
// first commit's shrunk name i1.a_2. There is no licence server here, so it always refuses.
package i1;

import android.content.Context;

import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

/**
 * Licence checker: set the key, signature, installer and callback, then h() runs the check.
 */
public class a_2 {
    private final Context context;
    private String licenseKey;
    private String signature;
    private InstallerID installerID;
    private j1.a_2 callback;

    public a_2(Context context) {
        this.context = context;
    }

    /**
     * Sets the app's Base64 licensing public key. It is kept only; nothing checks against it.
     */
    public a_2 e(String base64Key) {
        this.licenseKey = base64Key;
        return this;
    }

    /**
     * Sets the expected signing signature. Kept only.
     */
    public a_2 g(String signature) {
        this.signature = signature;
        return this;
    }

    /**
     * Sets the required installer. Kept only.
     */
    public a_2 f(InstallerID installerID) {
        this.installerID = installerID;
        return this;
    }

    /**
     * Sets who hears the result.
     */
    public a_2 d(j1.a_2 callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Runs the check: at once, on the caller's thread, the callback's b(NOT_LICENSED). Nothing makes
     * it call a().
     */
    public void h() {
        if (callback != null) {
            callback.b(PiracyCheckerError.NOT_LICENSED);
        }
    }
}
