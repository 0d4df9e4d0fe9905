/*
 * Logs the application itself in through Api by sending the configured application id and secret.
 * On success it stores the returned session with Api.keepSession and then tells the listener. On
 * any failure it reports the error to the metrics collector and passes the listener only the
 * Error, dropping the message.
 */
package sr.pago.sdk.services;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.models.responses.BaseResponse;

public final class AuthService {

    private AuthService() {
    }

    /** Logs the application in with the credentials given to SrPago.setCredentials. */
    public static void loginApp(final Context context, final AuthListener listener) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("application_id", Definitions.getApplicationId());
        credentials.put("application_secret", Definitions.getApplicationSecret());
        Api.run(Api.create(context).loginApp(credentials),
                new Api.Callback<BaseResponse<JsonObject>>() {
                    @Override
                    public void onSuccess(BaseResponse<JsonObject> response) {
                        // The session is stored before onAuthSuccess, so the listener can already
                        // make calls that need the token.
                        Api.keepSession(context, response.getResult());
                        listener.onAuthSuccess();
                    }

                    @Override
                    void fail(String message, SrPagoDefinitions.Error error) {
                        Api.reportLoginError(context, error);
                        listener.onError(error);
                    }
                });
    }
}
