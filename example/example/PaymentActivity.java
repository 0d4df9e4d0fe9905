/*
 * Drives one payment through the SDK's callbacks, each step started by the success of the one
 * before. The order is app authentication, user login, reader setup, payment once the reader
 * reports its battery, and a refund of the authorised transaction. Credentials, reader, address,
 * amount and tip come from the launching intent's extras. Every callback is printed. The host
 * polls statuses and finished, and finished is set on each error path and once the refund answers.
 */
package example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import sr.pago.sdk.SrPago;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.LoginListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

/**
 * An app's payment screen: logs in, links the reader, charges the card, then refunds it,
 * printing every SDK callback as it comes.
 */
public class PaymentActivity extends AppCompatActivity implements AuthListener, LoginListener, ReaderListener, PaymentListener {
    /**
     * Statuses in arrival order; the host watches this list to know when to present a card.
     */
    public final List<SrPagoDefinitions.Status> statuses = new ArrayList<>();
    public boolean finished;
    private final SrPago srPago = SrPago.getInstance();
    /**
     * Set before the first payment attempt so a later battery report does not start a second
     * payment.
     */
    private boolean paying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The credentials must be set before authenticateApp, which starts the chain.
        SrPago.setCredentials(getIntent().getStringExtra("appId"), getIntent().getStringExtra("secret"));
        SrPago.authenticateApp(this, this);
    }

    private static void print(String callback, Object... values) {
        StringBuilder line = new StringBuilder(callback).append("(");
        // Joins the values with commas; for example, print("x", 1, 2) prints x(1, 2).
        for (int i = 0; i < values.length; i++) line.append(i > 0 ? ", " : "").append(values[i]);
        System.out.println(line.append(")"));
    }

    @Override
    public void onAuthSuccess() {
        print("AuthListener.onAuthSuccess");
        SrPago.authenticateUser(this, this, getIntent().getStringExtra("email"), getIntent().getStringExtra("password"), null);
    }

    @Override
    public void onSuccess() {
        print("LoginListener.onSuccess");
        // The reader extra must exactly match an enum constant name, or valueOf throws.
        srPago.setReader(this, SrPagoDefinitions.Reader.valueOf(getIntent().getStringExtra("reader")));
        srPago.setBluetoothAddress(this, getIntent().getStringExtra("address"));
        srPago.startReader(this, this);
    }

    @Override
    public void onError(SrPagoDefinitions.Error error) {
        print("onError", error);
        finished = true;
    }

    @Override
    public void onReturnReaderInfo(Hashtable<String, String> readerInfo) {
        print("ReaderListener.onReturnReaderInfo", readerInfo);
    }

    @Override
    public void onReturnReaderBattery(int battery) {
        print("ReaderListener.onReturnReaderBattery", battery);
        if (paying) return;
        paying = true;
        try {
            // A missing amount or tip extra defaults to 0.
            srPago.makePayment(getIntent().getDoubleExtra("amount", 0), getIntent().getDoubleExtra("tip", 0), "example order", this);
        } catch (Exception e) {
            print("makePayment threw", e);
            finished = true;
        }
    }

    @Override
    public void onUpdateMessage(SrPagoDefinitions.Status status) {
        print("PaymentListener.onUpdateMessage", status);
        statuses.add(status);
    }

    @Override
    public void onPaymentError(SrPagoDefinitions.Error error, String message) {
        print("PaymentListener.onPaymentError", error, message);
        finished = true;
    }

    @Override
    public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
        print("PaymentListener.onPaymentSelectMonths", months);
        // Takes the first option offered, without asking the customer.
        srPago.selectMonths(months.get(0).getMonths());
    }

    @Override
    public Bundle getSignatureViewCustomAttributes() {
        return null;
    }

    @Override
    public void onPaymentSuccess(final SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
        print("PaymentListener.onPaymentSuccess", transaction.getTransactionId(), transaction.getAuthorizationCode(), documents);
        // Refunds the payment just made; finished is set only when the refund answers, whether it
        // succeeds or fails.
        srPago.makeRefund(this, transaction.getTransactionId(), new CancelOperationListener() {
            @Override
            public void onSuccess() {
                print("CancelOperationListener.onSuccess");
                System.out.println("Transaction " + transaction.getTransactionId() + ", authorisation code " + transaction.getAuthorizationCode());
                finished = true;
            }

            @Override
            public void onError(SrPagoDefinitions.Error errorCode) {
                print("CancelOperationListener.onError", errorCode);
                finished = true;
            }

            @Override
            public void onError(String error, SrPagoDefinitions.Error errorCode) {
                print("CancelOperationListener.onError", error, errorCode);
                finished = true;
            }
        });
    }
}
