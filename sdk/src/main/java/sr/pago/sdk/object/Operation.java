/*
 * Holds one payment's card, amount and reference. The Card is created along with the Operation and
 * is never replaced, so callers fill it in place through getCard.
 */
package sr.pago.sdk.object;

import android.content.Context;

/**
 * One payment operation: its card, amount and reference.
 */
public class Operation {
    private final Context context;
    private final Card card = new Card();
    private String amount;
    private String reference;

    public Operation(Context context) {
        this.context = context;
    }

    public Card getCard() {
        return card;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
