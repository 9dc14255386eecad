// Stand-in for MultiStateToggleButton of multistatetogglebutton (org.honorato.multistatetogglebutton).
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A segmented button: each child view (as given in the layout) is one segment, its index the value.
 * The selected segment is the one child marked View.setSelected(true), drawn fully opaque; the others are faded.
 */
public class MultiStateToggleButton extends ToggleButton {
    private int value = -1;
    private OnValueChangedListener listener;

    public MultiStateToggleButton(Context context) {
        super(context);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the segment at value and deselects the others. The listener is not called.
     */
    public void setValue(int value) {
        this.value = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == value);
            getChildAt(i).setAlpha(i == value ? 1f : 0.5f);
        }
    }

    /**
     * The listener hears each click on a segment; null removes it.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Every child, from the layout or added later, becomes a clickable segment.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setSelected(indexOfChild(child) == value);
        child.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int index = indexOfChild(v);
                setValue(index);
                if (listener != null) {
                    listener.onValueChanged(index);
                }
            }
        });
    }
}
