/*
 * Loads typefaces from app assets once and keeps them in a shared map keyed by lower-cased font
 * name. getInstance creates both the singleton and the map, so it must run before loadTypeface;
 * both methods use the class lock.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import common.log.Logger;

public class FontCache {
    private static FontCache instance = null;
    private static HashMap<String, Typeface> typefaces;

    public static FontCache getInstance() {
        synchronized (FontCache.class) {
            if (instance == null) {
                instance = new FontCache();
                typefaces = new HashMap<String, Typeface>();
            }
            return instance;
        }
    }

    public Typeface loadTypeface(final Context ctx, final String fontName) {
        try {
            // This caches fonts on their names so you can't use the
            // same font name for 2 different font files.
            String name = fontName.toLowerCase();
            synchronized (FontCache.class) {
                if (!typefaces.containsKey(name)) {
                    // Example: "Roboto" loads fonts/roboto.ttf, and a later "ROBOTO" gets the same
                    // cached typeface. Any exception, such as one from a null name, is logged and
                    // gives null.
                    final Typeface typeface = Typeface.createFromAsset(ctx.getResources().getAssets(),
                            "fonts/" + name + ".ttf");
                    typefaces.put(name, typeface);
                }
                return typefaces.get(name);
            }
        } catch (final Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
