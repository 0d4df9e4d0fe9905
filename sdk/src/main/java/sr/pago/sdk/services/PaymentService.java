/*
 * Wraps four authenticated calls: server time, months options, payment authorisation and
 * transaction documents. Each is built through Api with the stored bearer token and answered
 * through an Api.Callback. Three hand their result straight to the listener. makePayment instead
 * fits the answer to the WebServiceListener shape, with an SPResponse, a numeric status and the
 * WS_PAYMENT request code, and stores the transaction's token and id for later steps.
 */
package sr.pago.sdk.services;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.OnMonthsListener;
import sr.pago.sdk.interfaces.PaymentValidateDocumentListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.PaymentMonth;

public final class PaymentService {
    /**
     * The request code returned in every makePayment callback, so a shared WebServiceListener can
     * tell which call answered.
     */
    public static final int WS_PAYMENT = 1;

    private PaymentService() {
    }

    /** The server's clock as yyyyMMddHHmmss. */
    public static void getServerTime(Context context, final ServerTimeListener listener) {
        Api.run(Api.create(context).getServerTime(Api.token(context)), new Api.Callback<BaseResponse<JsonObject>>() {
            @Override
            public void onSuccess(BaseResponse<JsonObject> response) {
                // Expects a "time" field. Without it, get returns null and getAsString throws.
                listener.onSuccess(response.getResult().get("time").getAsString());
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                listener.onError(message, error);
            }
        });
    }

    /** The months-without-interest options for a card's BIN and an amount; empty for none. */
    public static void validateMonths(Context context, final OnMonthsListener listener, String bin, String amount) {
        Api.run(Api.create(context).getMonths(Api.token(context), bin, amount), new Api.Callback<BaseResponse<List<PaymentMonth>>>() {
            @Override
            public void onSuccess(BaseResponse<List<PaymentMonth>> response) {
                // The result is copied into a new ArrayList, so the listener can change the list
                // without touching the response.
                listener.onSuccess(new ArrayList<>(response.getResult()));
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                listener.onError(message, error);
            }
        });
    }

    /**
     * Asks the server to authorise a payment. The transaction's token and id are kept as
     * "transactionToken" and "externalTransaction" for the signature screen.
     */
    public static void makePayment(final Context context, final WebServiceListener<SrPagoTransaction> listener,
                                   String amount, String tip, String reference, Card card, String months,
                                   boolean pinTransaction, String currency, HashMap<String, Object> additionalData) {
        // The keys are the request body's field names. Null arguments still get an entry in the
        // map.
        Map<String, Object> payment = new HashMap<>();
        payment.put("amount", amount);
        payment.put("tip", tip);
        payment.put("reference", reference);
        payment.put("card", card);
        payment.put("months", months);
        payment.put("pin", pinTransaction);
        payment.put("currency", currency);
        payment.put("additional_data", additionalData);
        Api.run(Api.create(context).makePayment(Api.token(context), payment), new Api.Callback<BaseResponse<SrPagoTransaction>>() {
            @Override
            public void onSuccess(BaseResponse<SrPagoTransaction> response) {
                SrPagoTransaction transaction = response.getResult();
                // Stored before the listener runs, so the signature step that reads
                // transactionToken and externalTransaction finds this transaction.
                Global.setStringKey(context, "transactionToken", transaction.getToken());
                Global.setStringKey(context, "externalTransaction", transaction.getTransactionId());
                // Success is always reported as 200, with a one-element list and no error or
                // message.
                listener.onSuccess(200, new SPResponse<>(Collections.singletonList(transaction), null, null), WS_PAYMENT);
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                // Failures split into 500 for UNKNOWN and 400 for every other Error, such as
                // TIMEOUT or NO_INTERNET. UNKNOWN covers server errors and unrecognised codes.
                listener.onError(error == SrPagoDefinitions.Error.UNKNOWN ? 500 : 400, new SPResponse<SrPagoTransaction>(null, error, message), WS_PAYMENT);
            }
        });
    }

    /** The documents the server made for a transaction. */
    public static void validatePaymentDocument(Context context, final PaymentValidateDocumentListener listener, String transactionToken) {
        Api.run(Api.create(context).getDocuments(Api.token(context), transactionToken), new Api.Callback<BaseResponse<List<SPTransactionDocument>>>() {
            @Override
            public void onSuccess(BaseResponse<List<SPTransactionDocument>> response) {
                listener.onSuccess(new ArrayList<>(response.getResult()));
            }

            @Override
            void fail(String message, SrPagoDefinitions.Error error) {
                listener.onError(message, error);
            }
        });
    }
}
