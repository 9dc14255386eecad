package de.zallarex.video.tv.cast.browser.sony;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * An intro slide: image, title and description on a background colour. The arguments live in
 * the fragment's Bundle, so a recreated slide shows the same.
 */
public class IntroSlideFactory extends Fragment {
    static final String ARG_TITLE = "title";
    static final String ARG_DESCRIPTION = "description";
    static final String ARG_DRAWABLE = "drawable";
    static final String ARG_BG_COLOR = "bg_color";

    public IntroSlideFactory() {
    }

    /**
     * drawableRes 0 shows no image.
     */
    public static Fragment newInstance(String title, String description, int drawableRes, int bgColor) {
        IntroSlideFactory slide = new IntroSlideFactory();
        slide.setArguments(arguments(title, description, drawableRes, bgColor));
        return slide;
    }

    static Bundle arguments(String title, String description, int drawableRes, int bgColor) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_DRAWABLE, drawableRes);
        args.putInt(ARG_BG_COLOR, bgColor);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_slide, container, false);
        Bundle args = getArguments();
        view.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        ((TextView) view.findViewById(R.id.intro_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.intro_description)).setText(args.getString(ARG_DESCRIPTION));
        ImageView image = (ImageView) view.findViewById(R.id.intro_image);
        int drawableRes = showsImage() ? args.getInt(ARG_DRAWABLE) : 0;
        if (drawableRes != 0) {
            image.setImageResource(drawableRes);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Whether this kind of slide shows its image.
     */
    boolean showsImage() {
        return true;
    }
}
