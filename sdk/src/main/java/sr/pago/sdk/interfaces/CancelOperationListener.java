/*
 * Three-outcome callback: success, an error code alone, or an error code with a message text.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface CancelOperationListener {
    void onSuccess();

    void onError(SrPagoDefinitions.Error errorCode);

    void onError(String error, SrPagoDefinitions.Error errorCode);
}
