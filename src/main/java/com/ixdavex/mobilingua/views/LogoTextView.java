/*
 * Replaces the text view's typeface with a Cabin font from the app's assets; every constructor
 * calls init after the superclass has applied any XML attributes, so a bold style set there is
 * seen.
 */
package com.ixdavex.mobilingua.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * LogoTextView
 *
 * Text view that uses font such as the logo uses
 */

public class LogoTextView extends TextView {

    public LogoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LogoTextView(Context context) {
        super(context);
        init(context);
    }

    public LogoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // Load and init a font
    private void init(Context context) {

        Typeface typeface = getTypeface();
        String fontName = "fonts/Cabin-Regular.ttf";
        // Only a bold style already on the view picks the bold file; italic or any other style
        // gets the regular face.
        if (typeface != null && typeface.isBold()) {
            fontName = "fonts/Cabin-Bold.ttf";
        }
        typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        setTypeface(typeface);
    }
}
