package com.renvofen.malayalamtalkies.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static final Hashtable<String, Typeface> sFontCache = new Hashtable<String, Typeface>();

    /**
     * Returns null when the asset cannot be loaded.
     */
    public static Typeface get(String assetPath, Context context) {
        Typeface typeface = sFontCache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (RuntimeException e) {
                return null;
            }
            sFontCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
