package sr.pago.sdk.definitions;

/**
 * Constants shared by the SDK: the application credentials, the preference keys, the keys of a
 * reader's card data and the texts of the CVV dialog.
 */
public final class Definitions {

    private static String applicationId;
    private static String applicationSecret;

    private Definitions() {
    }

    public static void setCredentials(String appId, String secret) {
        applicationId = appId;
        applicationSecret = secret;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getApplicationSecret() {
        return applicationSecret;
    }

    // Preference keys
    public static String KEY_TOKEN() { return "key_token"; }
    public static String KEY_EXPIRATION_TOKEN() { return "key_expiration_token"; }
    public static String SP_KEY_IS_OPERATOR() { return "sp_key_is_operator"; }
    public static String KEY_EMAIL_OPERATOR() { return "key_email_operator"; }
    public static String KEY_EMAIL_ADMIN() { return "key_email_admin"; }

    /** Pattern of the stored token expiry, read in the GMT() zone. */
    public static String TIMESTAMP() { return "yyyy-MM-dd'T'HH:mm:ss"; }
    public static String GMT() { return "GMT"; }

    public static String AUTH() { return "Auth"; }
    public static String ALREADY() { return "Already authenticated"; }

    // CVV dialog
    public static String ACCEPT() { return "Aceptar"; }
    public static String CANCEL() { return "Cancelar"; }
    public static String WRITE_CVV() { return "Escribe el código de seguridad de tu tarjeta"; }

    // Keys of a reader's swipe data
    public static String CARD_HOLDER_NAME() { return "cardholderName"; }
    public static String MASKED_PAN() { return "maskedPAN"; }
    public static String ENC_TRACK_1() { return "encTrack1"; }
    public static String ENC_TRACK_2() { return "encTrack2"; }
    public static String ENC_TRACK_3() { return "encTrack3"; }

    public static String EMPTY() { return ""; }
    public static String TRUE() { return "true"; }
    public static String FALSE() { return "false"; }
    /** Padding stripped from a chip's card holder name. */
    public static String EOF() { return "\u0000"; }
    public static String FORMATTED_NUMBER() { return "%02d"; }

    /** PIN block sent along with a CVV. */
    public static String _00000() { return "00000"; }
    // EMV tags
    public static String _5F20() { return "5F20"; }
    public static String _5F24() { return "5F24"; }
    /** Service code of a chip card. */
    public static String _221() { return "221"; }
    public static String AMEX() { return "AMEX"; }
}
