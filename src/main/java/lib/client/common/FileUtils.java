/*
 * Saves a bitmap to a file path as a PNG, optionally creating the parent folders first.
 */
package lib.client.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import common.log.Logger;

public final class FileUtils {

    /**
     * Writes the bitmap as PNG; with createDirs the missing parent folders are made first. A
     * write error is logged.
     */
    public static void saveBitmap(Bitmap bitmap, String path, Boolean createDirs) {
        File file = new File(path);
        // Only Boolean.TRUE creates folders, so a null createDirs means no; if the folders can't
        // be made, opening the stream fails and that error is logged.
        if (Boolean.TRUE.equals(createDirs) && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
