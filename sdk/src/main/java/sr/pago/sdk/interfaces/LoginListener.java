/*
 * Two-outcome callback: success with no data, or the failing error code.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface LoginListener {
    void onSuccess();

    void onError(SrPagoDefinitions.Error error);
}
