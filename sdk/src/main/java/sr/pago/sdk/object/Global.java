/*
 * Static helpers over one private SharedPreferences file; every write uses commit, so it is stored
 * synchronously before returning. Reads fall back to fixed defaults, false for booleans as well,
 * and callers compare against these defaults to detect that a key is absent.
 */
package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * The SDK's preferences. An absent int reads -1 and an absent string "pxlNull".
 */
public final class Global {
    private static final String PREFERENCES = "sr_pago_preferences";
    public static final String NULL = "pxlNull";

    private Global() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setIntKey(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    /** Throws ClassCastException when the key holds a value of another type. */
    public static int getIntKey(Context context, String key) {
        return preferences(context).getInt(key, -1);
    }

    /** A null value removes the key. */
    public static void setStringKey(Context context, String key, String value) {
        if (value == null) clearPreference(context, key);
        else preferences(context).edit().putString(key, value).commit();
    }

    public static String getStringKey(Context context, String key) {
        // A stored value equal to NULL cannot be told apart from a missing key, since callers such
        // as TerminalReader test with equals(NULL).
        return preferences(context).getString(key, NULL);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void clearPreference(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }

    /**
     * Removes every key in this preferences file, not only the ones named elsewhere in the SDK.
     */
    public static void clearAll(Context context) {
        preferences(context).edit().clear().commit();
    }

    public static boolean isInDebugMode(Context context) {
        // True when the app is built debuggable, read from its ApplicationInfo flags rather than
        // from any stored preference.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
