/*
 * Callback that receives a transaction's document list on success, or an error code, with or
 * without a message text.
 */
package sr.pago.sdk.interfaces;

import java.util.List;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.model.SPTransactionDocument;

public interface PaymentValidateDocumentListener {
    void onSuccess(List<SPTransactionDocument> documents);

    void onError(SrPagoDefinitions.Error errorCode);

    void onError(String error, SrPagoDefinitions.Error errorCode);
}
