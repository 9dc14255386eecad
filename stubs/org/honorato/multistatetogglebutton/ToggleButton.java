// Stand-in for ToggleButton of multistatetogglebutton (org.honorato.multistatetogglebutton).
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the toggle buttons: a row of views, and the listener type for value changes.
 */
public class ToggleButton extends LinearLayout {

    /**
     * Hears the value the user picked.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
