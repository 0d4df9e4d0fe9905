/*
 * Plays the host side of a payment run. It starts a local payments API server, points the SDK at
 * it through application metadata, launches PaymentActivity with extras built from the example.*
 * properties, and then acts as the customer. A loop advances the main looper and reacts to each
 * stage: it presents the card, fills and confirms the CVV dialog, and draws and accepts a
 * signature. The loop ends when the activity sets finished or after 20 seconds, and then the
 * server is stopped.
 */
package example;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bbpos.bbdevice.BBDeviceController;
import com.tortebex.easylink.core.EasyLinkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import emvsim.PresentedCard;
import qposlink.QposController;
import sandbox.ApiServer;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.signature.SignatureActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the payment example: Android (Robolectric), the payments server (its
 * stand-in), the card and the customer who signs. The app is PaymentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void run() throws Exception {
        // The server accepts the same app id, secret and login that the intent passes below.
        ApiServer server = new ApiServer("example-app", "example-secret", "YOUR_INSIGHTS_INSERT_KEY")
                .addAdmin("owner@shop.mx", "owner-pw").start();
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // Set before the activity is built so that both the API and the metrics URL point at this
        // server.
        app.metaData = new Bundle();
        app.metaData.putString("sr_pago_api_url", server.url());
        app.metaData.putString("sr_pago_metrics_url", server.url());

        String reader = System.getProperty("example.reader");
        String card = System.getProperty("example.card");
        // The Bluetooth address is chosen by the reader name's prefix, with the EasyLink address
        // used for any other name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("appId", "example-app").putExtra("secret", "example-secret")
                .putExtra("email", "owner@shop.mx").putExtra("password", "owner-pw")
                .putExtra("reader", reader)
                .putExtra("address", reader.startsWith("QPOS") ? QposController.DEVICE_ADDRESS
                        : reader.startsWith("BBPOS") ? BBDeviceController.DEVICE_ADDRESS : EasyLinkCore.BLUETOOTH_ADDRESS)
                .putExtra("amount", Double.parseDouble(System.getProperty("example.amount")))
                .putExtra("tip", Double.parseDouble(System.getProperty("example.tip")));
        System.out.println("Paying with " + reader + ", card " + card + ", through " + server.url());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();

        boolean presented = false;
        long end = System.currentTimeMillis() + 20000;
        // Each pass advances the main looper by 20 ms of virtual time and sleeps 10 ms of real
        // time so background callbacks can arrive.
        while (!activity.finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            // The card is presented once, the first time the activity records ON_CARD_WAITING.
            if (!presented && activity.statuses.contains(SrPagoDefinitions.Status.ON_CARD_WAITING)) {
                presented = true;
                System.out.println("[customer] presents the " + card + " card");
                PresentedCard.present(card.equals("swipe") ? PresentedCard.swipe("4111111111111111", "DOE/JOHN")
                        : card.equals("chip") ? PresentedCard.chip("5555555555554444", "DOE/JANE", false)
                        : PresentedCard.swipe("378282246310005", "AMEX/CLIENT"));
            }
            // Any latest dialog that is showing is treated as the CVV prompt, and it is filled and
            // confirmed on every pass while it stays up.
            AlertDialog cvv = ShadowAlertDialog.getLatestAlertDialog();
            if (cvv != null && cvv.isShowing()) {
                System.out.println("[customer] types the CVV");
                ((EditText) cvv.findViewById(R.id.txt_cv)).setText("1234");
                cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // getNextStartedActivity consumes the intent, so each signature screen is handled only
            // once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && SignatureActivity.class.getName().equals(started.getComponent().getClassName())) {
                System.out.println("[customer] signs for $" + started.getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY"));
                SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, started).setup().visible().get();
                // A down event followed by a move event on the pad draws a stroke, so accepting
                // has a signature to send.
                View pad = ((ViewGroup) screen.findViewById(R.id.signature_pad)).getChildAt(0);
                long now = SystemClock.uptimeMillis();
                pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 40, 0));
                screen.findViewById(R.id.btn_accept).performClick();
            }
        }
        // Reached only when the 20-second deadline passed; the extra text is added for a single
        // reader name.
        if (!activity.finished) {
            System.out.println("No answer in time." + (reader.equals("PAX_D180")
                    ? " The PAX D180 payment stops inside PaxReader.preparePayment, where its hidden strings stand blank." : ""));
        }
        server.stop();
    }
}
