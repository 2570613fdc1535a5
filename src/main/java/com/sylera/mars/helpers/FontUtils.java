/*
 * Loads font files from the app's "fonts/" assets folder, caches one Typeface per file name in a
 * process-wide table, and sets a typeface on every TextView in a view tree. getDefaultTypeface is
 * getTypeface with a fixed file name.
 */
package com.sylera.mars.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

public class FontUtils {

    /**
     * Keyed by asset file name; entries are never removed, so each font is loaded at most once per
     * process.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface getTypeface(Context context, String name) {
        // Locking across both the check and the put stops two threads from loading the same font
        // twice.
        synchronized(typefaceCache) {
            if (!typefaceCache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", name));
                typefaceCache.put(name, t);
            }
            return typefaceCache.get(name);
        }
    }

    public static Typeface getDefaultTypeface(Context context) {

        return getTypeface(context, "Exo-Regular.ttf");
    }

    public static void applyTypeface(ViewGroup root, Typeface typeface) {

        for (int i = 0; i < root.getChildCount(); ++i) {
            View v = root.getChildAt(i);
            // ViewGroups are only recursed into, never styled themselves; each TextView leaf,
            // including subclasses such as Button and EditText, receives the typeface.
            if (v instanceof ViewGroup) {
                applyTypeface((ViewGroup) v, typeface);
            } else if (v instanceof TextView) {
                ((TextView)v).setTypeface(typeface);
            }
        }
    }
}
