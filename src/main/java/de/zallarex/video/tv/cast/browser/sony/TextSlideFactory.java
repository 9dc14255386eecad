package de.zallarex.video.tv.cast.browser.sony;

import androidx.fragment.app.Fragment;

/**
 * An intro slide of text only: title and description on a background colour, no image
 * (drawableRes is kept but not shown).
 */
public class TextSlideFactory extends IntroSlideFactory {

    public TextSlideFactory() {
    }

    public static Fragment newInstance(String title, String description, int drawableRes, int bgColor) {
        TextSlideFactory slide = new TextSlideFactory();
        slide.setArguments(arguments(title, description, drawableRes, bgColor));
        return slide;
    }

    @Override
    boolean showsImage() {
        return false;
    }
}
