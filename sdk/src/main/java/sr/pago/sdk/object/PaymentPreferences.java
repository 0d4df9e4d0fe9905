package sr.pago.sdk.object;

import android.content.Context;

/**
 * What the logged account may charge, as its login answered: months without interest and
 * swiped (band) cards.
 */
public class PaymentPreferences {
    public static final String KEY_MSI = "payment_preferences_msi";
    public static final String KEY_BAND_CARD = "payment_preferences_band_card";

    private final Context context;

    private PaymentPreferences(Context context) {
        this.context = context;
    }

    public static PaymentPreferences getInstance(Context context) {
        return new PaymentPreferences(context);
    }

    public boolean isMSIPossible() {
        return Global.getBooleanPreference(context, KEY_MSI);
    }

    public boolean isBandCardPossible() {
        return Global.getBooleanPreference(context, KEY_BAND_CARD);
    }
}
