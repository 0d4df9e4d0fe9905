/*
 * Callback that receives the server time as a string, or an error code with an optional message.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface ServerTimeListener {
    void onSuccess(String time);

    void onError(SrPagoDefinitions.Error errorCode);

    void onError(String error, SrPagoDefinitions.Error errorCode);
}
