/*
 * Sends a text either to the system chooser, for any app that accepts plain text, or to a web
 * share page opened by whatever handles a view intent. The three social helpers all go through
 * open, which appends the encoded message to the page's query parameter.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a message: through the system's share sheet, or on a social network's share page.
 */
public final class ShareUtils {

    public static void shareText(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareToTwitter(Activity activity, String message) {
        open(activity, "https://twitter.com/intent/tweet?text=", message);
    }

    public static void shareToFacebook(Activity activity, String message) {
        open(activity, "https://www.facebook.com/sharer/sharer.php?quote=", message);
    }

    public static void shareToVk(Activity activity, String message) {
        open(activity, "https://vk.com/share.php?comment=", message);
    }

    private static void open(Activity activity, String page, String message) {
        // Encoding keeps spaces, ampersands and other reserved characters in the message from
        // breaking the query string.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page + Uri.encode(message))));
    }
}
