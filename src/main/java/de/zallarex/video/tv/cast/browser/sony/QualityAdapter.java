/*
 * Builds the quality picker's rows from a list of strings. Row 0 is styled as a multi-line,
 * medium-size header, and every later row as a single-line item elided in the middle. Two view
 * types keep row 0's recycled view apart from the others, and a ViewHolder stored as each view's
 * tag caches its title TextView. Styling depends on the activity's sdkVersion, and below Honeycomb
 * every row is colored dark blue.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class QualityAdapter extends ArrayAdapter<String> {
    final QualityPickerDialog owner;
    /**
     * Row text is read from this list rather than from the list given to super; the picker passes
     * the same list for both.
     */
    final ArrayList<String> items;
    /**
     * Reused by every getView call, and it holds only the current row's holder during that call.
     */
    ViewHolder holder = null;
    QualityAdapter(QualityPickerDialog owner, Context context, int textViewResId, List<String> objects, ArrayList<String> items) {
        super(context, textViewResId, objects);
        this.owner = owner;
        this.items = items;
    }

    public int getItemViewType(int position) {
        // Row 0 is type 0 and every other row is type 1, matching getViewTypeCount's 2. This keeps
        // a header view from being recycled as an item, and the other way round.
        return position != 0 ? 1 : 0;
    }

    public View getView(final int index, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)owner.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A view is inflated only when none is offered for reuse. Its holder is stored as the tag,
        // so a reused view skips findViewById.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.select_dialog_item_cast, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.titleView.setText(items.get(index));
        if (index == 0) {
            // header / first element
            if (owner.activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.titleView.setSingleLine(false);
            }
            holder.titleView.setOnClickListener(null);
            holder.titleView.setTextAppearance(MainActivity.activityContext, android.R.style.TextAppearance_Medium);
        } else {
            // other elements
            if (owner.activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                holder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                holder.titleView.setSingleLine(true);
                holder.titleView.setMaxLines(1);
                // From Honeycomb on, item rows take the actionbar color. Earlier versions skip
                // this block and get dark blue below instead.
                holder.titleView.setTextColor(owner.activity.getResources().getColor(R.color.actionbar));
            }
        }
        if (owner.activity.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            holder.titleView.setTextColor(owner.activity.getResources().getColor(R.color.dark_blue));
        }

        // return view
        return convertView;
    }

    public int getViewTypeCount() {
        return 2;
    }

    class ViewHolder {
        public TextView titleView;
    }
}
