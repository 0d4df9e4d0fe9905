/*
 * Logs a user in with the application credentials plus an e-mail, a password and an optional
 * operator. On success it stores the session through Api.keepSession and records the role: the
 * is-operator flag as the text "true" or "false", and the e-mail under the operator or admin key.
 * Failures go to the metrics collector and then to the listener as an Error only.
 */
package sr.pago.sdk.services;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.LoginListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.object.Global;

public final class UserServices {

    private UserServices() {
    }

    /**
     * Logs a user of the application in: an operator when operator is given, else an admin. The
     * e-mail is kept under the key of its role.
     */
    public static void login(final Context context, final LoginListener listener, final String email,
                             String password, final String operator) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("application_id", Definitions.getApplicationId());
        credentials.put("application_secret", Definitions.getApplicationSecret());
        credentials.put("email", email);
        credentials.put("password", password);
        credentials.put("operator", operator);
        Api.run(Api.create(context).loginUser(credentials), new Api.Callback<BaseResponse<JsonObject>>() {
            @Override
            public void onSuccess(BaseResponse<JsonObject> response) {
                Api.keepSession(context, response.getResult());
                // A null or empty operator both mean admin. For example, operator "7" gives
                // isOperator true, so the e-mail is stored under KEY_EMAIL_OPERATOR.
                boolean isOperator = operator != null && !operator.isEmpty();
                Global.setStringKey(context, Definitions.SP_KEY_IS_OPERATOR(), String.valueOf(isOperator));
                Global.setStringKey(context, isOperator ? Definitions.KEY_EMAIL_OPERATOR() : Definitions.KEY_EMAIL_ADMIN(), email);
                listener.onSuccess();
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                Api.reportLoginError(context, error);
                listener.onError(error);
            }
        });
    }
}
