/*
 * Drives a simulated transaction as a chain of callbacks. startTransaction takes the presented
 * card, or registers readCard to run when one is presented, and then asks for the amount.
 * setAmount then asks for the time. sendTerminalTime ends a swipe or an unreadable card at once;
 * for a chip it builds the EMV data and waits for sendOnlineProcessResult. The inTransaction flag
 * turns each of these steps into a no-op when no transaction is running, so a late call after a
 * cancel, a disconnect or the result changes nothing.
 */
package emvsim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Part of the card reader stand-ins (stubs/): the simulated card terminal behind the BBPOS and
 * QPOS controller stand-ins. It links by audio or to its one Bluetooth address, reports its
 * information, and runs a transaction for the presented card: it asks for the amount and the
 * terminal time, hands back a swipe's track data or a chip's EMV data, takes the online result
 * and reports the transaction's result. Every event reaches the listener on the main thread.
 */
public class Terminal {

    /** The terminal's events. */
    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onWaitingForCard();

        void onRequestSetAmount();

        void onRequestTerminalTime();

        void onRequestPinEntry();

        /** A swipe's data under cardholderName, maskedPAN, encTrack1, encTrack2, encTrack3. */
        void onReturnSwipeData(Hashtable<String, String> swipeData);

        void onRequestOnlineProcess(String tlv);

        void onReturnBatchData(String tlv);

        /** APPROVED, DECLINED or CANCELED. */
        void onReturnTransactionResult(String result);

        void onError(String error, String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final String address;
    private final String firmware;
    private final String hardware;
    private boolean connected;
    private boolean energySaver = true;
    private int battery = 87;
    private PresentedCard card;
    private long amountCents;
    private String tlv;
    private boolean inTransaction;

    protected Terminal(Context context, Listener listener, String address, String firmware, String hardware) {
        this.listener = listener;
        this.address = address;
        this.firmware = firmware;
        this.hardware = hardware;
    }

    private void post(Runnable event) {
        main.post(event);
    }

    public void startAudio() {
        connected = true;
        post(listener::onConnected);
    }

    public void connectBluetooth(String address) {
        if (!this.address.equalsIgnoreCase(address)) {
            post(() -> listener.onError("DEVICE_NOT_FOUND", "No device at " + address));
            return;
        }
        connected = true;
        post(listener::onConnected);
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        inTransaction = false;
        post(listener::onDisconnected);
    }

    public boolean isConnected() {
        return connected;
    }

    public void getDeviceInfo() {
        if (!connected) {
            post(() -> listener.onError("DEVICE_NOT_CONNECTED", "The reader is not connected"));
            return;
        }
        final Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", String.valueOf(battery));
        info.put("firmwareVersion", firmware);
        info.put("hardwareVersion", hardware);
        info.put("isCharging", "false");
        info.put("energyMode", energySaver ? "ENERGY_SAVER" : "CONTINUOUS_ENERGY");
        post(() -> listener.onReturnDeviceInfo(info));
    }

    public void setEnergyMode(boolean saver) {
        energySaver = saver;
    }

    public boolean isEnergySaver() {
        return energySaver;
    }

    public void startTransaction() {
        if (!connected) {
            post(() -> listener.onError("DEVICE_NOT_CONNECTED", "The reader is not connected"));
            return;
        }
        inTransaction = true;
        battery = Math.max(battery - 1, 0);
        post(listener::onWaitingForCard);
        PresentedCard presented = PresentedCard.take(() -> post(this::readCard));
        if (presented != null) {
            card = presented;
            post(listener::onRequestSetAmount);
        }
    }

    private void readCard() {
        if (!inTransaction) return;
        card = PresentedCard.take(null);
        if (card != null) listener.onRequestSetAmount();
    }

    public void setAmount(String amount) {
        if (!inTransaction) return;
        amountCents = Math.round(Double.parseDouble(amount) * 100);
        post(listener::onRequestTerminalTime);
    }

    /** The time as yyMMddHHmmss; the card is read after it. */
    public void sendTerminalTime(String time) {
        if (!inTransaction) return;
        if (card.pan.isEmpty()) {
            inTransaction = false;
            post(() -> listener.onError("CARD_READ_ERROR", "The card could not be read"));
            return;
        }
        if (card.method == PresentedCard.Method.SWIPE) {
            final Hashtable<String, String> data = new Hashtable<>();
            data.put("cardholderName", card.holderName);
            data.put("maskedPAN", card.maskedPan());
            data.put("encTrack1", PresentedCard.hex(card.track1()));
            data.put("encTrack2", PresentedCard.hex(card.track2()));
            data.put("encTrack3", "");
            inTransaction = false;
            post(() -> listener.onReturnSwipeData(data));
            return;
        }
        tlv = card.iccTlv(amountCents, time.substring(0, 6));
        if (card.pin) post(listener::onRequestPinEntry);
        final String data = tlv;
        post(() -> listener.onRequestOnlineProcess(data));
    }

    public void sendOnlineProcessResult(boolean approved, String authorizationCode) {
        if (!inTransaction) return;
        inTransaction = false;
        final String batch = tlv + PresentedCard.tlv("8A", approved ? "3030" : "3035")
                + (authorizationCode == null ? "" : PresentedCard.tlv("89", PresentedCard.hex(authorizationCode)));
        post(() -> {
            listener.onReturnBatchData(batch);
            listener.onReturnTransactionResult(approved ? "APPROVED" : "DECLINED");
        });
    }

    public void cancelTransaction() {
        if (!inTransaction) return;
        inTransaction = false;
        PresentedCard.stopWaiting();
        post(() -> listener.onReturnTransactionResult("CANCELED"));
    }
}
