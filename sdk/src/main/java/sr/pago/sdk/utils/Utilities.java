package sr.pago.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sr.pago.sdk.definitions.Definitions;

public final class Utilities {
    private static final String TAG = "Utilities";

    private Utilities() {
    }

    /**
     * Encrypts sensitive card data (CVV, PIN block) for the payment request with AES/GCM, under the
     * SHA-256 of the application secret given to SrPago.setCredentials: a random 12-byte IV and
     * the ciphertext, together in Base64. The plain value is logged only in debug mode.
     */
    public static String encrypt(byte[] data, boolean isInDebugMode) {
        if (isInDebugMode) Logger.logDebug(TAG, "encrypt: " + new String(data, StandardCharsets.UTF_8));
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(Definitions.getApplicationSecret().getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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
