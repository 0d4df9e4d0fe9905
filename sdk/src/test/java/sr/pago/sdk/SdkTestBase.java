/*
 * Sets up every SDK test under Robolectric: an activity as context, a new ApiServer with one admin
 * and one operator account, meta-data pointing the API and metrics URLs at it, and a new SrPago
 * singleton holding the test app keys. Helpers link a reader, start a payment and present a card,
 * and wait for the signature screen. Each waits through waitFor, which also runs the main looper
 * so posted callbacks are delivered. Reader and Payment store listener callbacks in public fields
 * that tests poll and read.
 */
package sr.pago.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import emvsim.PresentedCard;
import sandbox.ApiServer;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in, points the app's manifest at it and gives a clean SrPago. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * APP_ID and SECRET are given both to the ApiServer and to SrPago.setCredentials, so app
     * authentication succeeds unless a test changes one of them.
     */
    protected static final String APP_ID = "app-1", SECRET = "secret-1", INSERT_KEY = "YOUR_INSIGHTS_INSERT_KEY";
    protected ApiServer server;
    protected Context context;
    protected SrPago srPago;

    @Before
    public void setUpSdk() throws Exception {
        // An activity, not the application, is the context, so signatureScreen can read activities
        // started from it through its shadow.
        context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        server = new ApiServer(APP_ID, SECRET, INSERT_KEY).addAdmin("admin@shop.mx", "admin-pw")
                .addOperator("cashier@shop.mx", "cashier-pw").start();
        setMetaData("sr_pago_api_url", server.url());
        setMetaData("sr_pago_metrics_url", server.url());
        // Reflection sets the static srPago field to null so getInstance builds a new instance
        // instead of returning the one left by an earlier test in the same JVM.
        Field instance = SrPago.class.getDeclaredField("srPago");
        instance.setAccessible(true);
        instance.set(null, null);
        srPago = SrPago.getInstance();
        // Credentials are cleared before being set so each test starts without keys or tokens
        // stored by earlier calls.
        SrPago.clearCredentials(context);
        SrPago.setCredentials(APP_ID, SECRET);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setMetaData(String key, Object value) {
        // Meta-data is written into the package manager's mutable package info, creating the
        // Bundle if the manifest had none. A Boolean is stored as a boolean; any other value is
        // cast to String, so other types throw ClassCastException.
        android.content.pm.ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        Bundle metaData = info.metaData;
        if (value instanceof Boolean) metaData.putBoolean(key, (Boolean) value);
        else metaData.putString(key, (String) value);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed once, so a condition still false after 10000 ms fails the test
        // with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper clock by 20 ms, running any due tasks, then
            // sleeps 10 ms so work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void loginApp() {
        // A one-element array lets the callback set a flag the waiting lambda can read.
        final boolean[] done = {false};
        SrPago.authenticateApp(context, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(SrPagoDefinitions.Error error) {
                // Any authentication error fails the test by throwing from the callback.
                throw new AssertionError(error);
            }
        });
        waitFor(() -> done[0]);
    }

    /** Chooses the reader, links it and waits for its information or an error. */
    protected Reader connect(SrPagoDefinitions.Reader type, String address) {
        srPago.setReader(context, type);
        // A null address leaves the stored Bluetooth address untouched, as the audio readers need
        // none.
        if (address != null) srPago.setBluetoothAddress(context, address);
        Reader listener = new Reader();
        srPago.startReader(context, listener);
        // Returns on either info or a first error, so callers check errors to see whether linking
        // failed.
        waitFor(() -> listener.info != null || !listener.errors.isEmpty());
        return listener;
    }

    /** Starts a payment and presents the card to the reader. */
    protected Payment pay(double amount, double tip, PresentedCard card) throws Exception {
        Payment payment = new Payment();
        srPago.makePayment(amount, tip, "order-1", payment);
        // The card is presented only after makePayment has begun the flow; a null card presents
        // nothing.
        if (card != null) PresentedCard.present(card);
        return payment;
    }

    /** Waits for the signature screen to be started from the given context. */
    protected Intent signatureScreen() {
        final Intent[] started = {null};
        // getNextStartedActivity removes the Intent it returns, so the lambda keeps the first
        // non-null one in the array instead of asking twice.
        waitFor(() -> (started[0] = shadowOf((AppCompatActivity) context).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Records what a reader reports. */
    protected static class Reader implements ReaderListener {
        public final List<SrPagoDefinitions.Error> errors = new ArrayList<>();
        public Hashtable<String, String> info;
        /**
         * -1 means no battery report yet; any callback replaces it with the reported level.
         */
        public int battery = -1;

        @Override
        public void onError(SrPagoDefinitions.Error error) {
            errors.add(error);
        }

        @Override
        public void onReturnReaderInfo(Hashtable<String, String> readerInfo) {
            info = readerInfo;
        }

        @Override
        public void onReturnReaderBattery(int battery) {
            this.battery = battery;
        }
    }

    /** Records what a payment reports; answers months with monthsToChoose when set. */
    protected class Payment implements PaymentListener {
        public final List<SrPagoDefinitions.Status> statuses = new ArrayList<>();
        /**
         * Stays null unless onPaymentError is called, which lets tests poll it for a failure.
         */
        public SrPagoDefinitions.Error error;
        public String message;
        public SrPagoTransaction transaction;
        public List<SPTransactionDocument> documents;
        public ArrayList<PaymentMonth> months;

        @Override
        public void onUpdateMessage(SrPagoDefinitions.Status status) {
            statuses.add(status);
        }

        @Override
        public void onPaymentError(SrPagoDefinitions.Error error, String message) {
            this.error = error;
            this.message = message;
        }

        @Override
        public void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
            this.transaction = transaction;
            this.documents = documents;
        }

        @Override
        public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
            this.months = months;
        }

        @Override
        public Bundle getSignatureViewCustomAttributes() {
            return null;
        }
    }
}
