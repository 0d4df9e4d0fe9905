/*
 * Two-outcome callback: success with no data, or an error code.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface AuthListener {
    void onAuthSuccess();

    void onError(SrPagoDefinitions.Error error);
}
