package de.zallarex.video.tv.cast.browser.sony;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Forwards ON_START and ON_STOP lifecycle events to the app lifecycle listener.
 * <p>
 * When a {@link MethodCallsLogger} is supplied, each listener method is only
 * called if the logger approves the call.
 */
public class MainActivity_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {

    final MainActivity.AppLifecycleListener listener;

    MainActivity_AppLifecycleListener_LifecycleAdapter(MainActivity.AppLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAnyCalled, MethodCallsLogger logger) {
        // Without a logger every call is approved.
        boolean hasLogger = logger != null;
        // When onAnyCalled is true nothing runs, so each ON_START or ON_STOP reaches the listener
        // only on the pass where it is false.
        if (onAnyCalled) {
            return;
        }
        if (event == Lifecycle.Event.ON_START)  {
            // Each method is approved separately by name, so a logger may let one run and skip the
            // other.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                listener.onMoveToForeground();
            }
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                listener.onAppForegrounded();
            }
            return;
        }
        // Events other than ON_START and ON_STOP call nothing.
        if (event == Lifecycle.Event.ON_STOP)  {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                listener.onMoveToBackground();
            }
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                listener.onAppBackgrounded();
            }
            return;
        }
    }
}
