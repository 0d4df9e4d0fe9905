package sr.pago.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Utilities {
    private static final String TAG = "Utilities";

    private Utilities() {
    }

    /**
     * Encodes sensitive card data (CVV, PIN block) for the payment request. The plain value is
     * logged only in debug mode.
     */
    public static String encrypt(byte[] data, boolean isInDebugMode) {
        if (isInDebugMode) Logger.logDebug(TAG, "encrypt: " + new String(data, StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceSerial(Context context) {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static byte[] ASCIItoHEX(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
