/*
 * Builds and caches the Retrofit client for the payments server and holds the plumbing the service
 * classes share. That plumbing runs each call through Executor, forms the bearer header from the
 * stored token, stores a login's session fields and reports login failures. Callback is the base
 * of every service's listener wrapper, so each failure path ends in one fail(message, error).
 */
package sr.pago.sdk.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.models.Executor;
import sr.pago.sdk.models.interfaces.AppServices;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.PaymentPreferences;

/**
 * The payments API server's client: its address is the app's manifest meta-data
 * "sr_pago_api_url", and its answers arrive on the main thread.
 */
final class Api {
    static final String API_URL = "sr_pago_api_url";

    private Api() {
    }

    /**
     * The address the cached services were built for. create compares the manifest value with it
     * to decide whether to rebuild.
     */
    private static String servicesUrl;
    private static AppServices services;

    /** The client for the manifest's address, built once per address. */
    static synchronized AppServices create(Context context) {
        // The manifest is read on every call, so a changed value rebuilds the client. A missing
        // bundle or key throws IllegalStateException instead of reaching Retrofit as a null base
        // URL.
        Bundle metaData = NewRelicReport.getAppMetaData(context);
        String url = metaData == null ? null : metaData.getString(API_URL);
        if (url == null) throw new IllegalStateException("The app's manifest names no " + API_URL);
        if (!url.equals(servicesUrl)) {
            final Handler main = new Handler(Looper.getMainLooper());
            // Each response is posted onto the main looper, which is how answers reach the main
            // thread. A slash is appended because Retrofit needs base URLs ending in one, e.g.
            // ".../v1" becomes ".../v1/".
            services = new Retrofit.Builder().baseUrl(url.endsWith("/") ? url : url + "/")
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create()).build()
                    .create(AppServices.class);
            servicesUrl = url;
        }
        return services;
    }

    static <T> void run(retrofit2.Call<T> call, Callback<T> callback) {
        // The same callback object serves as both the success and the error listener, which is why
        // Callback implements both interfaces.
        new Executor<T>().handleCall(call, callback, callback);
    }

    static String token(Context context) {
        return "Bearer " + Global.getStringKey(context, Definitions.KEY_TOKEN());
    }

    /** Keeps what a login answers: the token, its expiry and the account's payment preferences. */
    static void keepSession(Context context, JsonObject session) {
        // Expects the fields token, expires, msi and band_card. A missing one makes get return
        // null, and the next getAs call throws.
        Global.setStringKey(context, Definitions.KEY_TOKEN(), session.get("token").getAsString());
        SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
        // expires is epoch seconds, hence the times 1000, e.g. 3600 becomes 3600000 ms. It is
        // formatted in GMT so the stored expiry does not depend on the device zone.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(),
                format.format(new Date(session.get("expires").getAsLong() * 1000)));
        Global.setBooleanPreference(context, PaymentPreferences.KEY_MSI, session.get("msi").getAsBoolean());
        Global.setBooleanPreference(context, PaymentPreferences.KEY_BAND_CARD, session.get("band_card").getAsBoolean());
    }

    /** Sends a failed login to the metrics collector as a Login event. */
    static void reportLoginError(Context context, SrPagoDefinitions.Error error) {
        HashMap<String, Object> report = new HashMap<>();
        report.put(NewRelicReport.LOGIN_ERROR, error.name());
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Login, report);
    }

    /** Turns each failure of a call into one message and SrPagoDefinitions.Error. */
    abstract static class Callback<T> implements NetworkSuccessListener<T>, NetworkErrorListener {

        abstract void fail(String message, SrPagoDefinitions.Error error);

        @Override
        public void onError(BaseResponse<ErrorRS> errorResponse) {
            SrPagoDefinitions.Error error;
            try {
                // The server's code must equal an Error constant's name exactly. valueOf throws
                // for an unknown or null code; both are caught as RuntimeException and become
                // UNKNOWN.
                error = SrPagoDefinitions.Error.valueOf(errorResponse.getResult().getCode());
            } catch (RuntimeException e) {
                error = SrPagoDefinitions.Error.UNKNOWN;
            }
            fail(errorResponse.getResult().getMessage(), error);
        }

        @Override
        public void onNoInternet() {
            fail("Sin conexión a internet.", SrPagoDefinitions.Error.NO_INTERNET);
        }

        @Override
        public void onServerError() {
            fail("Error del servidor.", SrPagoDefinitions.Error.UNKNOWN);
        }

        @Override
        public void onTimeout() {
            fail("Se agotó el tiempo de espera.", SrPagoDefinitions.Error.TIMEOUT);
        }
    }
}
