/*
 * Lets overlay drawing code get an image for a Key either as a Bitmap or as a Drawable, along with
 * the density factor used to size them.
 */
package ui.images;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Images for the map overlays, looked up by key, and the screen density to scale them by.
 */
public interface ImageSource {
    /**
     * Names an image; the sources here give the same image for every key, null included.
     */
    enum Key {
    }

    float getDensity();

    Bitmap decodeBitmap(Key source);

    Drawable getDrawable(Key source);
}
