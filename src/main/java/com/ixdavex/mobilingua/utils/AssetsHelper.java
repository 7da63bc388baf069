/*
 * Loads an image from the app's assets folder as a Drawable.
 */
package com.ixdavex.mobilingua.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetsHelper {

    /**
     * Returns null when the asset cannot be opened or read, logging the error under the class
     * name.
     */
    public static Drawable loadDrawable(Context context, String imagePath) {
        Drawable drawable;
        try {
            InputStream ims = context.getAssets().open(imagePath);
            drawable = Drawable.createFromStream(ims, null);
            ims.close();
        }
        catch(IOException ex)
        {
            Log.e(AssetsHelper.class.getName(), ex.toString());
            drawable = null;
        }
        return drawable;
    }

}
