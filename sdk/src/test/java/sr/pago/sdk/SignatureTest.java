/*
 * Follows payments through the signature step. A swiped, signed payment ends in success with a PNG
 * signature as its last document, and a PIN chip payment skips the signature screen. When the
 * documents are asked of a server that does not know the transaction, the second payment keeps
 * only the signature document. The signature screen is built from the Intent the SDK started, and
 * touch events are dispatched to the pad view.
 */
package sr.pago.sdk;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import emvsim.PresentedCard;
import sandbox.ApiServer;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.signature.SignatureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignatureTest extends SdkTestBase {

    @Test
    public void signedPaymentEndsInSuccessWithTheSignature() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(80, 0, BbposReaderTest.VISA_SWIPE);
        Intent intent = signatureScreen();
        // The amount reaches the screen as the string "80.0", and a transaction token is passed
        // with it.
        assertEquals("80.0", intent.getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY"));
        assertNotNull(intent.getStringExtra("SIGNATURE_TRANSACTION_TOKEN_KEY"));

        // setup().visible() attaches the views so the pad can take touch events.
        SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().visible().get();
        View pad = ((ViewGroup) screen.findViewById(R.id.signature_pad)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down at (5,5), a move to (40,30) and an up draw one stroke, giving the pad something
        // to accept.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 30, 0));
        screen.findViewById(R.id.btn_accept).performClick();

        // The test expects the screen to be finishing, and the transaction and documents to be
        // delivered, right after the click with no waiting.
        assertTrue(screen.isFinishing());
        assertNotNull(payment.transaction.getTransactionId());
        assertEquals(6, payment.transaction.getAuthorizationCode().length());
        // The signature document is the last in the list, with type 5; the first document has type
        // 1.
        SPTransactionDocument signature = payment.documents.get(payment.documents.size() - 1);
        assertEquals(5, signature.getType());
        byte[] png = Base64.decode(signature.getImage(), Base64.DEFAULT);
        // The image decodes from Base64 to bytes that begin with the PNG signature 0x89 'P' 'N'
        // 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertEquals(1, payment.documents.get(0).getType());
    }

    @Test
    public void pinTransactionSkipsTheSignatureScreen() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(90, 0, PresentedCard.chip("4000000000000002", "PIN/PAT", true));
        waitFor(() -> payment.transaction != null);
        assertTrue(payment.statuses.contains(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY));
        // Nothing was started from the context, so no signature screen was opened for the PIN
        // payment.
        assertNull(shadowOf((android.app.Activity) context).getNextStartedActivity());
        // For a PIN payment the last document's image is the empty string instead of a signature.
        assertEquals("", payment.documents.get(payment.documents.size() - 1).getImage());
    }

    @Test
    public void failedDocumentValidationKeepsNoDocumentsOfAnEarlierPayment() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment first = pay(90, 0, PresentedCard.chip("4000000000000002", "PIN/PAT", true));
        waitFor(() -> first.transaction != null);

        // Once the server has answered the second payment, its documents are asked of a server that
        // does not know the transaction.
        String firstToken = Global.getStringKey(context, "transactionToken");
        ApiServer other = new ApiServer(APP_ID, SECRET, INSERT_KEY).start();
        Payment second = pay(90, 0, PresentedCard.chip("4000000000000002", "PIN/PAT", true));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Tasks run one at a time until the stored token changes, so the loop stops right after
        // the server answers the second payment and before the documents request is sent. When the
        // looper is idle, a 5 ms sleep lets network threads progress.
        while (Global.getStringKey(context, "transactionToken").equals(firstToken)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
        // Only now is the API URL moved to the server that lacks the transaction, so the documents
        // request goes there.
        setMetaData("sr_pago_api_url", other.url());
        signatureScreen();
        // The signature result is given straight to the static listener instead of through the
        // signature screen.
        BaseReader.onSignatureCompleteListener.onSignatureProcessComplete("c2lnbmF0dXJl");
        other.stop();
        // Only the given signature remains; no documents of the first payment are carried over.
        assertEquals(1, second.documents.size());
        assertEquals("c2lnbmF0dXJl", second.documents.get(0).getImage());
    }
}
