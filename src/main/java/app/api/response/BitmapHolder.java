/*
 * Wraps a Bitmap so it can travel as a plain Object result and be recovered with cast.
 */
package app.api.response;

import android.graphics.Bitmap;

public class BitmapHolder {
    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap bitmap;

    public static BitmapHolder cast(Object result) {
        return (BitmapHolder)result;
    }
}
