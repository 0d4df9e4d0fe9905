/*
 * Robolectric tests that drive the reader payment flow end to end with cards built by
 * PresentedCard. They cover linking, swipe and chip payments, the months and CVV prompts,
 * cancellation and the refusals that come before any card is read. Tests use connect, loginApp,
 * pay, signatureScreen and waitFor, and read errors, statuses and months from the Reader and
 * Payment objects. A payment counts as done when the signature screen's intent appears.
 */
package sr.pago.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.bbpos.bbdevice.BBDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import emvsim.PresentedCard;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BbposReaderTest extends SdkTestBase {
    /**
     * A swiped card with a 16-digit test number, reused wherever a payment should go straight to
     * the signature screen.
     */
    static final PresentedCard VISA_SWIPE = PresentedCard.swipe("4111111111111111", "DOE/JOHN");

    @Test
    public void linksAndReportsInfoAndBattery() {
        Reader reader = connect(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, BBDeviceController.DEVICE_ADDRESS);
        // The info map holds strings, so the battery field is compared with the parsed percentage.
        assertEquals("BB-1.0.4", reader.info.get("firmwareVersion"));
        assertEquals(Integer.parseInt(reader.info.get("batteryPercentage")), reader.battery);
        assertTrue(srPago.isReaderConnected());

        // Clearing the link makes the next connect use the unknown address instead of the stored
        // one, which must fail with READER_NOT_FOUND.
        srPago.clearReaderVinculation(context);
        Reader unknown = connect(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, "11:22:33:44:55:66");
        assertEquals(SrPagoDefinitions.Error.READER_NOT_FOUND, unknown.errors.get(0));
    }

    @Test
    public void swipedCardIsPaidWithoutMonths() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(120, 10, VISA_SWIPE);
        Intent signature = signatureScreen();
        // Amount 120 plus tip 10 gives 130.0: the signature screen receives the sum, and the tip
        // on its own.
        assertEquals("130.0", signature.getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY"));
        assertEquals("10.0", signature.getStringExtra("SIGNATURE_TRANSACTION_TIP_KEY"));
        assertNull(payment.months);
        assertNull(payment.error);
        assertFalse(srPago.getReader().isReading());
    }

    @Test
    public void chipCardIsPaidWithChosenMonths() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(1200, 0, PresentedCard.chip("5555555555554444", "ROE/JANE", false));
        // A chip payment of 1200 is offered months options, and the test waits for them before
        // checking that the first is 3.
        waitFor(() -> payment.months != null);
        assertEquals(3, payment.months.get(0).getMonths());
        assertTrue(payment.statuses.contains(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS));
        // While a months choice is pending, a second payment is refused as READER_BUSY without
        // disturbing the first.
        assertEquals(SrPagoDefinitions.Error.READER_BUSY, pay(50, 0, null).error);
        srPago.selectMonths(6);
        Intent signature = signatureScreen();
        // The token that PaymentService.makePayment stored is the one handed to the signature
        // screen.
        assertEquals(Global.getStringKey(context, "transactionToken"), signature.getStringExtra("SIGNATURE_TRANSACTION_TOKEN_KEY"));
    }

    @Test
    public void amexSwipeAsksForTheCvv() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        // A 15-digit swiped card leads to the CVV dialog, whose accept button needs four digits.
        Payment payment = pay(99, 0, PresentedCard.swipe("371449635398431", "AMEX/CLIENT"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText cvv = dialog.findViewById(R.id.txt_cv);
        cvv.setText("123");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        cvv.setText("1234");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(signatureScreen());
        assertTrue(payment.statuses.contains(SrPagoDefinitions.Status.ON_REQUEST_AMEX_CVV));
    }

    @Test
    public void cancelPaymentFreesTheReaderAfterACancelledCvv() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, BBDeviceController.DEVICE_ADDRESS);
        Payment amex = pay(50, 0, PresentedCard.swipe("371449635398431", "AMEX/CLIENT"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Dismissing the CVV dialog cancels the transaction. cancelPayment afterwards must still
        // free the reader, so the next payment completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> amex.statuses.contains(SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED));
        srPago.cancelPayment();

        Payment next = pay(20, 0, VISA_SWIPE);
        assertNotNull(signatureScreen());
        assertNull(next.error);
    }

    @Test
    public void paymentOverTheServerLimitIsDeclined() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        // An amount of 20000 still gets a months prompt, and it ends in CARD_DECLINED only after 3
        // months are chosen.
        Payment payment = pay(20000, 0, VISA_SWIPE);
        waitFor(() -> payment.months != null);
        srPago.selectMonths(3);
        waitFor(() -> payment.error != null);
        assertEquals(SrPagoDefinitions.Error.CARD_DECLINED, payment.error);
    }

    @Test
    public void unreadableCardIsAReaderError() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(50, 0, PresentedCard.unreadable());
        waitFor(() -> payment.error != null);
        assertEquals(SrPagoDefinitions.Error.CARD_READ, payment.error);
        assertEquals(context.getString(R.string.card_read), payment.message);
        assertFalse(srPago.getReader().isReading());
    }

    @Test
    public void cancelPaymentWhileWaitingForCard() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        Payment payment = pay(50, 0, null);
        // Cancelling while the reader waits for a card ends the payment with TRANSACTION_CANCELED.
        waitFor(() -> payment.statuses.contains(SrPagoDefinitions.Status.ON_CARD_WAITING));
        srPago.cancelPayment();
        waitFor(() -> payment.error != null);
        assertEquals(SrPagoDefinitions.Error.TRANSACTION_CANCELED, payment.error);
    }

    @Test
    public void makePaymentRefusals() throws Exception {
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        // Order matters. With no login there is no token, giving NO_TOKEN. An expiry in the past
        // then gives TOKEN_EXPIRED. After loginApp, a second payment while the first waits gives
        // READER_BUSY.
        assertEquals(SrPagoDefinitions.Error.NO_TOKEN, pay(50, 0, null).error);

        SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
        // Sixty seconds before now, formatted the same way Api.keepSession stores the expiry.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), format.format(new Date(System.currentTimeMillis() - 60000)));
        assertEquals(SrPagoDefinitions.Error.TOKEN_EXPIRED, pay(50, 0, null).error);

        loginApp();
        Payment first = pay(50, 0, null);
        assertEquals(SrPagoDefinitions.Error.READER_BUSY, pay(50, 0, null).error);
        srPago.cancelPayment();
        waitFor(() -> first.error != null);

        // Stopping the reader disconnects it asynchronously, hence the wait before expecting
        // NO_READER_CONNECTED.
        srPago.stopReader();
        waitFor(() -> !srPago.isReaderConnected());
        assertEquals(SrPagoDefinitions.Error.NO_READER_CONNECTED, pay(50, 0, null).error);
    }

    @Test
    public void energyModeOnlyOnTheBluetoothReader() {
        connect(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, BBDeviceController.DEVICE_ADDRESS);
        // The Bluetooth reader accepts the energy mode and reports its name through getReaderInfo.
        // The audio reader rejects it with INVALID_CMD.
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.CONTINUOUS_ENERGY);
        Reader info = new Reader();
        srPago.getReaderInfo(info);
        waitFor(() -> info.info != null);
        assertEquals("CONTINUOUS_ENERGY", info.info.get("energyMode"));

        srPago.clearReaderVinculation(context);
        Reader audio = connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.CONTINUOUS_ENERGY);
        assertEquals(SrPagoDefinitions.Error.INVALID_CMD, audio.errors.get(0));
    }
}
