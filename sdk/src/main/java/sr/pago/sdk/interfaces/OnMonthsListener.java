/*
 * Callback that receives the PaymentMonth options on success, or an error code, with or without a
 * message text.
 */
package sr.pago.sdk.interfaces;

import java.util.ArrayList;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.object.PaymentMonth;

public interface OnMonthsListener {
    void onSuccess(ArrayList<PaymentMonth> months);

    void onError(SrPagoDefinitions.Error errorCode);

    void onError(String error, SrPagoDefinitions.Error errorCode);
}
