/*
 * Sends a cancellation for a transaction id with the stored bearer token and relays the outcome to
 * a CancelOperationListener. On success the response body is not read.
 */
package sr.pago.sdk.services;

import android.content.Context;

import com.google.gson.JsonObject;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.models.responses.BaseResponse;

public final class OperationsServices {

    private OperationsServices() {
    }

    /** Refunds (cancels) a paid transaction by its id. */
    public static void cancelOperation(Context context, final CancelOperationListener listener, String transactionId) {
        Api.run(Api.create(context).cancelOperation(Api.token(context), transactionId), new Api.Callback<BaseResponse<JsonObject>>() {
            @Override
            public void onSuccess(BaseResponse<JsonObject> response) {
                listener.onSuccess();
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                // Unlike the login services, this passes both the message and the Error to the
                // listener.
                listener.onError(message, error);
            }
        });
    }
}
