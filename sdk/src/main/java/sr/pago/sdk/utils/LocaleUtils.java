package sr.pago.sdk.utils;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** Seconds since the epoch, the unit the metrics collector takes. */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }
}
