/*
 * Image source that serves one fixed drawable for every request, using the given context's
 * resources both for decoding and for screen density.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import ui.images.ImageSource;

import ru.calbeto.maximaclient.org11400.disp2.R;

public class ImageProvider implements ImageSource {
    Context context;
    int iconRes = R.drawable.ic_empty;

    public ImageProvider(Context context) {
        // A null context is rejected here rather than failing later on the first resource lookup.
        if (context == null) {
            throw new IllegalArgumentException("Context is NULL");
        }

        this.context = context;
    }

    @Override
    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Bitmap decodeBitmap(ImageSource.Key source) {
        // The result does not depend on the key; the iconRes resource is decoded again on each
        // call.
        return BitmapFactory.decodeResource(context.getResources(), iconRes);
    }

    @Override
    public Drawable getDrawable(ImageSource.Key source) {
        return context.getResources().getDrawable(iconRes);
    }
}
