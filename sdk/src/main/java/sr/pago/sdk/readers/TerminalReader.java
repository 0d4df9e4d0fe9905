/*
 * Adapts a Terminal controller's callbacks to the shared BaseReader payment flow. A subclass
 * assigns controller in its constructor and says whether the link is Bluetooth; startReader then
 * either starts audio or connects to the stored Bluetooth address. During a payment the controller
 * asks for the amount, the time and online processing, each answered through BaseReader helpers,
 * and finally reports a result. That result leads to document validation or to a payment error.
 * The isReading flag decides whether a controller error goes to the payment listener or to the
 * reader listener.
 */
package sr.pago.sdk.readers;

import android.content.Context;

import org.json.JSONObject;

import java.util.Hashtable;

import emvsim.Terminal;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;

/**
 * The flow shared by the BBPOS and QPOS readers: their controller's events go to BaseReader's
 * payment flow. A subclass gives the controller and whether it links by Bluetooth.
 */
public abstract class TerminalReader extends BaseReader implements Terminal.Listener {

    /**
     * Set by each subclass constructor; the methods here use it without a null check, so it must
     * be assigned before any of them runs.
     */
    protected Terminal controller;

    protected TerminalReader(Context context) {
        super(context);
    }

    protected abstract boolean isBluetooth();

    /** The address the Bluetooth reader connects to. */
    protected String getBluetoothAddress() {
        return Global.getStringKey(context, "bluetooth_address");
    }

    @Override
    public void startReader(Context context) {
        super.startReader(context);
        // Audio readers need no address and start at once.
        if (!isBluetooth()) {
            controller.startAudio();
            return;
        }
        String address = getBluetoothAddress();
        // With no address stored, no connection is tried and only the reader listener, if set,
        // hears about it.
        if (address.equals(Global.NULL)) {
            if (readerListener != null) readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
        } else {
            controller.connectBluetooth(address);
        }
    }

    @Override
    public void stopReader() {
        super.stopReader();
        controller.disconnect();
        // Cleared here as well as in onDisconnected, so the flag reads false even before the
        // controller confirms the disconnect.
        isReaderConnected = false;
    }

    @Override
    public void getReaderInfo() {
        super.getReaderInfo();
        controller.getDeviceInfo();
    }

    @Override
    public void onConnected() {
        // The answer to this request arrives in onReturnDeviceInfo.
        controller.getDeviceInfo();
    }

    @Override
    public void onDisconnected() {
        isReaderConnected = false;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        handleDeviceInfo(deviceInfo, getReaderType().name());
        // The table is also cached as JSON under "deviceInfo" and sent on as reader metrics.
        Global.setStringKey(context, "deviceInfo", new JSONObject(deviceInfo).toString());
        setReadersMetrics(deviceInfo.get("batteryPercentage"), deviceInfo.get("firmwareVersion"),
                deviceInfo.get("hardwareVersion"), deviceInfo.get("isCharging"));
        if (readerListener != null) {
            readerListener.onReturnReaderInfo(deviceInfo);
            // parseInt throws if batteryPercentage is missing or not numeric, and by then
            // onReturnReaderInfo has already been called.
            readerListener.onReturnReaderBattery(Integer.parseInt(deviceInfo.get("batteryPercentage")));
        }
    }

    @Override
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        super.setEnergyMode(energyMode);
        // Only ENERGY_SAVER turns the controller's saving mode on; any other mode turns it off.
        controller.setEnergyMode(energyMode == SrPagoDefinitions.EnergyMode.ENERGY_SAVER);
    }

    @Override
    public void prepareTransaction() {
        super.prepareTransaction();
        // Resets the per-transaction flags so a reversal or PIN entry from an earlier payment does
        // not carry over.
        reverseOperation = false;
        pinTransaction = false;
    }

    @Override
    public void startTransaction(double amount, double tip, String reference, String affiliation, sr.pago.sdk.interfaces.PaymentListener listener) {
        super.startTransaction(amount, tip, reference, affiliation, listener);
        // Clears cancellation and marks reading, so controller errors from here on go to the
        // payment listener; timing and metrics are recorded before the controller starts.
        cancelOperation = false;
        isReading = true;
        setPaymentStartTime();
        setPaymentMetrics(getFinalAmount(), amount, tip, reference, currencyChars);
        controller.startTransaction();
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
        cancelOperation = true;
        isReading = false;
        controller.cancelTransaction();
    }

    @Override
    public void onWaitingForCard() {
        super.onWaitingForCard();
        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
    }

    @Override
    public void onRequestSetAmount() {
        super.onRequestSetAmount();
        // Sends getFinalAmount rather than the raw amount given to startTransaction, turned into
        // text with String.valueOf, for example 150.5 becomes "150.5".
        controller.setAmount(String.valueOf(getFinalAmount()));
    }

    @Override
    public void onRequestTerminalTime() {
        super.onRequestTerminalTime();
        // The time comes back asynchronously through setServerTime, which forwards it to the
        // controller as twelve digits: two each for year, month, day, hour, minute and second.
        requestServerTime("yyMMddHHmmss");
    }

    @Override
    public void setServerTime(String serverTime) {
        super.setServerTime(serverTime);
        controller.sendTerminalTime(serverTime);
    }

    @Override
    public void onRequestPinEntry() {
        // Remembered so that onRequestOnlineProcess also records the authorisation time for PIN
        // payments.
        pinTransaction = true;
        setCIVRequestTime();
        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY);
    }

    @Override
    public void onReturnSwipeData(Hashtable<String, String> swipeData) {
        handleMsr(swipeData);
        operation.getCard().setMethod(Card.CardMethod.SWIPE);
        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
        // AMEX swipes stop for a CVV prompt instead of going on to the months check; every other
        // brand goes straight to validateMonths.
        if (Definitions.AMEX().equals(operation.getCard().getType())) {
            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_AMEX_CVV);
            setAmexCvvPopUp();
        } else {
            validateMonths();
        }
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        super.onRequestOnlineProcess();
        operation.getCard().setMethod(Card.CardMethod.CHIP);
        handleIcc(tlv);
        if (pinTransaction) setCIVAuthTime();
        isWaitingForOnlineResult = true;
        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS);
        validateMonths();
    }

    @Override
    protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        super.setOnlineProcessResult(approved, onlineResult);
        // The authorisation code is passed only when a transaction came back; a null result sends
        // null to the controller.
        controller.sendOnlineProcessResult(approved, onlineResult == null ? null : onlineResult.getAuthorizationCode());
    }

    @Override
    public void onReturnBatchData(String tlv) {
        super.onReturnBatchData(tlv);
    }

    @Override
    public void onReturnTransactionResult(String result) {
        isReading = false;
        if (result.equals("APPROVED")) {
            // An approved result fetches the documents unless the operation is marked as a
            // reversal, in which case nothing is reported here.
            if (!reverseOperation) validatePaymentDocuments();
        } else if (result.equals("CANCELED")) {
            sendErrorMetrics(SrPagoDefinitions.Error.TRANSACTION_CANCELED.name(), "TRANSACTION_CANCELED");
            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED);
            paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_interrupted));
        } else if (!paymentServerErrorEncountered) {
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
            paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
        }
    }

    @Override
    public void onError(String error, String message) {
        // Maps the controller's error names to SDK errors; any name not listed becomes
        // DEVICE_ERROR.
        SrPagoDefinitions.Error code = error.equals("DEVICE_NOT_FOUND") ? SrPagoDefinitions.Error.READER_NOT_FOUND
                : error.equals("DEVICE_NOT_CONNECTED") ? SrPagoDefinitions.Error.NO_READER_CONNECTED
                : error.equals("CARD_READ_ERROR") ? SrPagoDefinitions.Error.CARD_READ
                : SrPagoDefinitions.Error.DEVICE_ERROR;
        // During a read the error ends the payment: reading stops, and the payment listener gets
        // the code with card_read text for CARD_READ or unknown_error text otherwise. Outside a
        // read the code goes to the reader listener, if one is set.
        if (isReading) {
            isReading = false;
            String text = context.getString(code == SrPagoDefinitions.Error.CARD_READ ? R.string.card_read : R.string.unknown_error);
            sendErrorMetrics(code.name(), text);
            paymentListener.onPaymentError(code, text);
        } else if (readerListener != null) {
            readerListener.onError(code);
        }
    }
}
