/*
 * Callback for one payment: status updates arrive as it goes, then either an error with a message
 * or a success with the transaction and its documents. It can also receive month options, and it
 * supplies extras for the signature screen.
 */
package sr.pago.sdk.interfaces;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

public interface PaymentListener {
    void onUpdateMessage(SrPagoDefinitions.Status status);

    void onPaymentError(SrPagoDefinitions.Error error, String message);

    void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents);

    void onPaymentSelectMonths(ArrayList<PaymentMonth> months);

    /** Extras added to the signature screen's intent; null for none. */
    Bundle getSignatureViewCustomAttributes();
}
