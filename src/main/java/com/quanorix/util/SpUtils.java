/*
 * Reads and writes strings in one private preferences file shared by every caller. putString uses
 * commit, which blocks until the value is stored, so a read straight afterwards or on a later app
 * start sees it.
 */
package com.quanorix.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SpUtils {
    private static final String SP_NAME = "quanorix_sdk";

    private SpUtils() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** "" when the key is unset. */
    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }
}
