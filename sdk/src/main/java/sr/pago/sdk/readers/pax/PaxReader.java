/*
 * Drives a card payment on an external reader through the shared EasyLink SDK manager, and also
 * handles reader info, firmware download, cancel and energy mode. startTransaction hands
 * processTransaction to a background pool. That thread writes the amount, currency and server date
 * and time to the reader, may send one-time configuration, registers a report listener that turns
 * reader status JSON into UI messages, then starts the reader's transaction and branches on the
 * card type it reports. Swipes go through handleMSR and chip or contactless reads through
 * handleICC; each builds a value map for prepareOperation and blocks on countDownLatch until
 * setOnlineProcessResult releases it. Server time is waited for the same way through
 * serverTimeCountDown and setServerTime. Listener callbacks are posted through a Handler, and the
 * final result code becomes a paymentListener error or a finish message.
 */
package sr.pago.sdk.readers.pax;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.readers.pax.Utils.PaxReaderStatus;
import sr.pago.sdk.readers.pax.Utils.TransDataTag;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TlvUtilities;
import sr.pago.sdk.utils.Utilities;

/**
 * Abstract with a package-private constructor, so only classes in this package can extend it.
 */
public abstract class PaxReader extends BaseReader {

    private final static String TAG = "PaxReader";

    /**
     * Static, so every PaxReader instance drives the same manager; it has to be set before
     * cancelTransaction, updateReader, setEnergyMode or a payment runs, since each calls it
     * without a null check.
     */
    protected static EasyLinkSdkManager easyLinkSdkManager;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * this reader; runOnUiThread posts every listener callback there.
     */
    private Handler handler = new Handler();
    private ExecutorService backgroundExecutor;

    /**
     * Recreated with a count of one by each processTransaction and released only by
     * setOnlineProcessResult; handleICC and the non-AMEX swipe path in handleMSR block on it, and
     * it is protected so subclasses can count it down too.
     */
    protected CountDownLatch countDownLatch;
    /**
     * Recreated by each processTransaction before the server time is requested, awaited in
     * preparePayment and released by setServerTime.
     */
    protected CountDownLatch serverTimeCountDown;

    /**
     * Written by preparePayment's two transaction-data setData calls, and preparePayment returns
     * it; processTransaction and handleICC use locals of the same name, and preparePayment's
     * configuration block shadows it, so those results never land here.
     */
    private int result;
    /**
     * Set by setOnlineProcessResult before the latch opens; handleICC reads it to build the reply
     * to the reader and to choose between 0 and 1 as its return value.
     */
    private boolean approved;
    /**
     * Becomes true only when sendCancel returns 0 and is reset by prepareTransaction; it aborts a
     * firmware download through cancelDownload and turns a no-card result into
     * TRANSACTION_CANCELED.
     */
    private boolean isCanceled = false;
    /**
     * Needs at least twelve characters: preparePayment sends the first six as the date and the
     * next six as the time, and a shorter value makes substring throw inside the background task.
     */
    private String serverTime;

    private SrPagoTransaction onlineResult;
    /**
     * Created in prepareTransaction, which has to run before startTransaction, because
     * preparePayment, processTransaction, handleMSR and handleICC all read their tags from it.
     */
    private TransDataTag transDataTag;
    /**
     * Cleared in prepareTransaction and set by setOnlineProcessResult; handleICC takes the
     * authorization code it returns to the reader from here when one is present.
     */
    private SrPagoTransaction transaction;

    /**
     * Kept so UpdateDownloadListener, which has no other reference to it, can post download
     * progress.
     */
    private UpdateReaderListener listener;

    /**
     * Builds a pool of up to ten background threads. Each is a daemon so it does not keep the
     * process alive, and each runs at minimum priority. A warning is logged every time the pool
     * creates a new thread.
     */
    PaxReader(Context context) {
        super(context);
        backgroundExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Logger.logWarning(TAG, "newThread");
                final Thread thread = new Thread(r, "Background executor service");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    protected void handleDeviceInfo(Hashtable<String, String> deviceInfoData, String type) {
        super.handleDeviceInfo(deviceInfoData, type);

        isReaderConnected = true;
        try {
            JSONObject jsonDevice = new JSONObject();

            for (Map.Entry<String, String> entry : deviceInfoData.entrySet()) {
                jsonDevice.put(entry.getKey(), entry.getValue());
            }
            jsonDevice.put("type", type);
            jsonDevice.put("brand", "");

            // Keep type and brand in the map as well.
            deviceInfoData.put("type", type);
            deviceInfoData.put("brand", "");

            Global.setStringKey(context, "deviceInfo", jsonDevice.toString());
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        if (readerListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readerListener.onReturnReaderInfo(deviceInfoData);
                }
            });
        }

        // The listener gets the raw battery level, while the metrics get that level times 25. A
        // missing or non-numeric "batteryLevel" makes parseInt throw, so the listener is skipped
        // and the metrics get "0".
        String batteryLevel;
        try {
            final int battery = Integer.parseInt(deviceInfoData.get("batteryLevel"));
            if (readerListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerListener.onReturnReaderBattery(battery);
                    }
                });
            }
            // For example, a reported level of 3 is sent to the metrics as "75".
            batteryLevel = String.valueOf(battery * 25);
        } catch (Exception e) {
            Logger.logError(e);
            batteryLevel = "0";
        }

        setPaxMetrics(batteryLevel, deviceInfoData.get("firmwareVersion"), deviceInfoData.get("OSVersion"), deviceInfoData.get("AppSOName"));
    }

    /**
     * Adds the name of the concrete reader type, so each subclass reports under its own type.
     */
    private void setPaxMetrics(String batteryLevel, String firmware, String os, String appSoName) {
        Logger.logDebug(TAG, "setPaxMetrics() called with: batteryLevel = [" + batteryLevel + "], firmwareVersion = [" + firmware + "], osVersion = [" + os + "], appSoName = [" + appSoName + "]");
        NewRelicReport.setPaxMetrics(batteryLevel, firmware, os, appSoName, getReaderType().name());
    }

    /**
     * Empty hook that subclasses can override to react to a Bluetooth disconnect.
     */
    protected void onBTDisconnected() {
    }

    @Override
    public void prepareTransaction() {
        super.prepareTransaction();
        reverseOperation = false;
        pinTransaction = false;
        transaction = null;
        transDataTag = new TransDataTag();
        isCanceled = false;
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();

        int result = easyLinkSdkManager.sendCancel();
        if (result == 0) {
            isCanceled = true;
            Logger.logInfo(TAG, "cancelTransaction() Result -> " + result);
        }
    }

    @Override
    public void updateReader(String fileName, String filePath, final UpdateReaderListener listener) {
        super.updateReader(fileName, filePath, listener);
        this.listener = listener;
        int ret = easyLinkSdkManager.fileDownLoad(filePath, new UpdateDownloadListener());

        Log.d(TAG, "fileDownLoad = " + ret + ", fileName = " + fileName + ", filePath = " + filePath);

        if (ret == 0) listener.onUpdateSuccess();
        else listener.onUpdateFailure();
    }

    /**
     * Bridges the SDK's download callbacks to the stored UpdateReaderListener.
     */
    private class UpdateDownloadListener implements FileDownloadListener {
        @Override
        public void onDownloadProgress(int current, int total) {
            // Integer percentage, so 512 of 2048 gives 25. A total of 0 would throw
            // ArithmeticException before anything is posted.
            int percentage = current * 100 / total;
            Logger.logInfo(TAG, "onDownloadProgress -> " + current + " from " + total + " - " + percentage + "%");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateProgress(percentage);
                }
            });
        }

        @Override
        public boolean cancelDownload() {
            return isCanceled;
        }
    }

    @Override
    public void startTransaction(double amount, double tip, String reference, String affiliation, PaymentListener listener) {
        super.startTransaction(amount, tip, reference, affiliation, listener);

        cancelOperation = false;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    processTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    isReading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paymentListener.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the amount first, then the transaction type, currency, exponent and server date and
     * time in a second setData. The value returned comes from that second call only, because it
     * overwrites the field. The one-time configuration results only decide whether the configured
     * flag is saved.
     */
    private int preparePayment() throws InterruptedException {
        Logger.logInfo(TAG, "preparePayment");
        long startTime = SystemClock.elapsedRealtime();

        // A "currency_code" entry in additionalData selects currencyChars; without one, the else
        // branch sets it.
        if (additionalData != null && additionalData.containsKey("currency_code")) {
            String currencyCode = additionalData.get("currency_code").toString();

            switch (currencyCode) {
                case "840":
                    currencyChars = "";
                    break;
                case "484":
                    currencyChars = "";
                    break;
                default:
                    currencyChars = "";
                    break;
            }
        } else {
            currencyChars = "";
        }

        double finalAmount = getFinalAmount();
        setPaymentMetrics(finalAmount, this.amount, tip, reference, currencyChars);

        ArrayList<TLVDataObject> list = new ArrayList<>();
        ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();
        // The formatted amount, with its decimal point removed, is BCD-encoded and copied to the
        // right end of a zero-filled six-byte field. BCD data longer than six bytes makes the
        // destination offset negative, and arraycopy throws.
        byte[] amount = new byte[6];
        String fAmount = String.format(Locale.US, "", finalAmount).replace(".", "");
        addToStackTrace("preparePayment() -> setAmount fAmount -> " + fAmount);
        byte[] tmp = Convert.strToBcd(fAmount);
        System.arraycopy(tmp, 0, amount, 6 - tmp.length, tmp.length);
        list.add(new TLVDataObject(transDataTag.getAmountTag(), amount));

        addToStackTrace("preparePayment() -> setAmount amount byte[] -> " + Arrays.toString(amount));

        // The list and output stream are reused after this call, so the amount goes to the reader
        // in a separate setData from the other transaction fields.
        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list, sDataOut);
        addToStackTrace("preparePayment() -> setAmount result -> " + result);

        list.clear();
        list.add(new TLVDataObject(transDataTag.getTransTypeTag(), new byte[]{0x00}));
        list.add(new TLVDataObject(transDataTag.getCurrencyCodeTag(), new byte[]{}));
        list.add(new TLVDataObject(transDataTag.getCurrencyExponentTag(), new byte[]{0x02}));
        // The reply to requestServerTime comes back through setServerTime. This await has no
        // timeout, so the background thread stays here until that call arrives.
        requestServerTime("");
        serverTimeCountDown.await();
        // Both the date and the time are BCD-encoded from six characters of the server time
        // string.
        list.add(new TLVDataObject(transDataTag.getTransDateTag(), Convert.strToBcd(serverTime.substring(0, 6))));
        list.add(new TLVDataObject(transDataTag.getTransTimeTag(), Convert.strToBcd(serverTime.substring(6, 12))));

        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list, sDataOut);
        addToStackTrace("preparePayment() -> setTransactionData result -> " + result);
        Logger.logDebug(TAG, "trans data result = " + result);

        // Runs only until one full configuration succeeds. The preference is saved only when all
        // six writes return 0, so a partial failure repeats every write on the next payment.
        if (!Global.getBooleanPreference(context, "key_pax_configured")) {
            Logger.logWarning(TAG, "Reader isn't configured, configuring.");

            ByteArrayOutputStream sDataOut2 = new ByteArrayOutputStream();

            //configure error reporting
            int result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "Report result = " + result);
            boolean configured = result == 0;

            //configure no PIN for MSR
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "No pin for MSR result = " + result);
            configured &= result == 0;

            //configure normal mode
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "normal mode result = " + result);
            configured &= result == 0;

            //configure 0202 & 0203
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "0202 & 0203 result = " + result);
            configured &= result == 0;

            //configure 0205 & 0206
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "0205 & 0206 result = " + result);
            configured &= result == 0;

            //configure fallback cancel
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut2);
            Logger.logDebug(TAG, "Cancel fallback result = " + result);
            configured &= result == 0;

            if (configured) Global.setBooleanPreference(context, "key_pax_configured", true);
        }

        // The elapsed time is measured with elapsedRealtime, so clock changes on the device do not
        // affect it.
        long executionTime = SystemClock.elapsedRealtime() - startTime;
        double executionSeconds = executionTime / 1000.0;
        Logger.logDebug(TAG, "preparePayment() took -> " + executionSeconds);
        return result;
    }

    @Override
    public void setServerTime(String time) {
        super.setServerTime(time);
        serverTime = time;
        serverTimeCountDown.countDown();
    }

    @Override
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode() with: energyMode = [" + energyMode + "]");
        super.setEnergyMode(energyMode);
        ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();
        int result = 0;

        switch (energyMode) {
            case ENERGY_SAVER:
                result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut);
                break;
            case CONTINUOUS_ENERGY:
                result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, sDataOut);
                break;
        }
        Logger.logDebug(TAG, "setEnergyMode() result -> " + result);
    }

    /**
     * Creates fresh latches so waits left over from an earlier payment cannot leak into this one.
     * It then runs preparePayment, installs the report listener, starts the reader's transaction
     * and reads the card type. It dispatches to the swipe or chip handler and finally maps the
     * resulting code to a listener message.
     */
    private void processTransaction() throws InterruptedException {
        Logger.logDebug(TAG, "processTransaction() called");
        addToStackTrace("processTransaction");
        countDownLatch = new CountDownLatch(1);
        serverTimeCountDown = new CountDownLatch(1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
            }
        });

        int result = preparePayment();

        addToStackTrace("preparePayment() -> " + result);
        if (result != 0) {
            addToStackTrace("preparePayment() failed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                }
            });
            return;
        }

        // Registered before startTransaction so that status reports sent while the reader waits
        // for a card, reads it or asks for a PIN reach the UI.
        easyLinkSdkManager.registerReportListener(new IReportListener() {
            @Override
            public byte[] onReport(byte[] reportedData) {
                // Each report is JSON parsed into PaxReaderStatus, and only some statuses are
                // acted on. "searchMode" maps to card waiting. Card status "8" maps to remove
                // card, and "3", "4" and "9" map to card started. PIN status "INIT" or "INPUT"
                // marks a PIN transaction, and "RETRY" asks for the PIN again. Every other value
                // is only logged.
                if (reportedData != null) {
                    String response = new String(reportedData);
                    Logger.logDebug(TAG, "IReportListener.onReport() called with: reportedData = [" + response + "]");
                    Gson gson = new Gson();
                    PaxReaderStatus readerStatus = gson.fromJson(response, PaxReaderStatus.class);
                    String promptCode = readerStatus.getPrompts();
                    addToStackTrace("onReport: prompts = " + promptCode);

                    if (readerStatus.getCurrentStatus() != null) {
                        String currentStatus = readerStatus.getCurrentStatus();
                        Logger.logDebug(TAG, "currentStatus = [" + currentStatus + "]");
                        addToStackTrace("currentStatus: " + currentStatus);
                        switch (currentStatus) {
                            case "searchMode":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
                                    }
                                });
                                break;
                            case "readCardStatus":
                                if (readerStatus.getJsonData().getStatus() != null) {
                                    String cardStatus = readerStatus.getJsonData().getStatus();
                                    Logger.logDebug(TAG, "cardStatus = [" + cardStatus + "]");
                                    addToStackTrace("cardStatus: " + cardStatus);

                                    switch (cardStatus) {
                                        case "8":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REMOVE_CARD);
                                                }
                                            });
                                            break;
                                        case "3":
                                        case "4":
                                        case "9":
                                            // Called directly on the SDK's report thread, not
                                            // through the Handler, so the start time is taken when
                                            // the report arrives.
                                            setPaymentStartTime();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                                                }
                                            });
                                            break;
                                    }
                                }
                                break;
                            case "enterPin":
                                String pinStatus = readerStatus.getJsonData().getPinStatus();
                                Logger.logDebug(TAG, "pinStatus = [" + pinStatus + "]");
                                addToStackTrace("pinStatus: " + pinStatus);
                                switch (pinStatus) {
                                    case "INIT":
                                    case "INPUT":
                                        setCIVRequestTime();
                                        // handleICC reads this later to decide whether to record
                                        // the CIV authorization time.
                                        pinTransaction = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY);
                                            }
                                        });
                                        break;
                                    case "RETRY":
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_RETRY);
                                            }
                                        });
                                        break;
                                }
                                break;
                        }
                    }
                }
                // The reader gets an empty reply for every report, including a null one.
                return new byte[0];
            }
        });

        easyLinkSdkManager.startTransaction();

        ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();
        // Read right after startTransaction returns; any non-zero result ends the payment as
        // CARD_DECLINED without looking at the returned bytes.
        result = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getCardTypeTag(), sDataOut);
        Logger.logDebug(TAG, "CardType -> " + result + " - " + Arrays.toString(sDataOut.toByteArray()));
        addToStackTrace("CardType: " + result);

        if (result != 0) {
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                }
            });
            return;
        }

        // The last byte of the reply is the card type. An empty reply with a result of 0 would
        // throw here, and startTransaction turns that into an UNKNOWN error.
        byte cardType = sDataOut.toByteArray()[sDataOut.size() - 1];
        // 0 means no card, 1 a swipe, 2 a fallback swipe, 3 a chip and 4 contactless. Contactless
        // shares handleICC with chip, a fallback swipe becomes -1 and is later reported as
        // CARD_READ, and any other type becomes 4002, which falls to CARD_DECLINED.
        switch (cardType) {
            case 0:
                Logger.logDebug(TAG, "CardType -> NONE");
                addToStackTrace("CardType: NONE");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isCanceled is read when the Handler runs this, not when it is posted, so
                        // a cancel accepted in between still counts.
                        if (isCanceled) {
                            sendErrorMetrics(SrPagoDefinitions.Error.TRANSACTION_CANCELED.name(), "TRANSACTION_CANCELED");
                            paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, "");
                        } else {
                            sendErrorMetrics(SrPagoDefinitions.Error.NO_CARD_DETECTED.name(), context.getString(R.string.no_card_detected));
                            paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
                        }
                    }
                });
                return;
            case 1:
                operation.getCard().setMethod(Card.CardMethod.SWIPE);
                Logger.logDebug(TAG, "CardType -> MSR");
                addToStackTrace("CardType: MSR");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                result = handleMSR();
                break;
            case 2:
                result = -1;
                Logger.logDebug(TAG, "CardType -> Fallback swipe");
                addToStackTrace("CardType: Fallback swipe");
                break;
            case 3:
                operation.getCard().setMethod(Card.CardMethod.CHIP);
                Logger.logDebug(TAG, "CardType -> ICC");
                addToStackTrace("CardType: ICC");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                result = handleICC();
                break;
            case 4:
                operation.getCard().setMethod(Card.CardMethod.CONTACTLESS);
                Logger.logDebug(TAG, "CardType -> Contactless");
                addToStackTrace("CardType: Contactless");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                result = handleICC();
                break;
            default:
                result = 4002;
                Logger.logDebug(TAG, "CardType -> Unknown");
                addToStackTrace("CardType: Unknown");
                break;
        }

        Logger.logDebug(TAG, "getData() Result -> " + result);
        addToStackTrace("getData() Result: " + result);
        // Los errores encontrados en el proceso de pago, ya fueron enviados en el metodo de asignación de datos.
        if (result != 0 && result != 5003) {
            // 5003 is treated like 0. Codes are reported only when paymentServerErrorEncountered
            // is false. 5002 and -1 become CARD_READ, and 4043 becomes CARD_REMOVED. 4044 is
            // PIN_LIMIT_EXCEEDED when handleICC flagged isPinExceeded, and CARD_DECLINED
            // otherwise. Every other code, including handleICC's 1 for a decline, is reported as
            // CARD_DECLINED.
            Logger.logDebug(TAG, "paymentServerErrorEncountered -> " + paymentServerErrorEncountered);
            addToStackTrace("paymentServerErrorEncountered: " + paymentServerErrorEncountered);
            if (!paymentServerErrorEncountered) {
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final values, and result is reassigned above.
                final int finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (finalResult) {
                            case 5002:
                            case -1:
                                sendErrorMetrics(SrPagoDefinitions.Error.CARD_READ.name(), context.getString(R.string.card_read));
                                paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                                break;
                            case 4043:
                                sendErrorMetrics(SrPagoDefinitions.Error.CARD_REMOVED.name(), context.getString(R.string.card_removed));
                                paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_REMOVED, context.getString(R.string.card_removed));
                                break;
                            case 4044:
                                if (isPinExceeded) {
                                    sendErrorMetrics(SrPagoDefinitions.Error.PIN_LIMIT_EXCEEDED.name(), context.getString(R.string.pin_exceeded));
                                    paymentListener.onPaymentError(SrPagoDefinitions.Error.PIN_LIMIT_EXCEEDED, context.getString(R.string.pin_exceeded));
                                } else {
                                    sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
                                    paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                                }
                                break;
                            default:
                                sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
                                paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                                break;
                        }
                    }
                });
            }
        } else {
            //There is no error.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_FINISH);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads tracks 1 to 3 and returns 5004 when neither track 1 nor track 2 came back with 0. It
     * takes the holder name from between the first and last '^' of track 1. From track 2 it takes
     * the card number, expiry and service code, and it rejects bad card numbers, chip service
     * codes and disallowed swipes. Each early rejection posts its own error before returning 5004.
     * On success it returns 0, after blocking on the latch for non-AMEX cards.
     */
    private int handleMSR() throws InterruptedException {
        Logger.logDebug(TAG, "handleMSR() called");
        addToStackTrace("handleMSR");
        ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();

        int track1Result = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack1Tag(), sDataOut);
        String track1 = Convert.byte2Str(sDataOut.toByteArray(), 5);
        Logger.logDebug(TAG, "getTrack1: result = [" + track1Result + "], track1 length = [" + track1.length() + ']');
        if (result != 0) return result;

        sDataOut.reset();
        int track2Result = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack2Tag(), sDataOut);
        String track2 = Convert.byte2Str(sDataOut.toByteArray(), 5);
        Logger.logDebug(TAG, "getTrack2: result = [" + track2Result + "], track2 length = [" + track2.length() + ']');
        if (result != 0) return result;

        sDataOut.reset();
        easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack3Tag(), sDataOut);
        String track3 = Convert.byte2Str(sDataOut.toByteArray(), 2);
        Logger.logDebug(TAG, "getTrack3: result = [" + result + "], track3 length = [" + track3.length() + ']');

        // Fail only when neither track could be read
        if (track1Result != 0 && track2Result != 0) {
            return 5004;
        }

        Hashtable<String, String> values = new Hashtable<>();

        values.put("", "");

        // A track 1 without '^' is cleared to empty, so its Base64 form below encodes an empty
        // string.
        if (!track1.isEmpty() && track1.contains("^")) {
            String holder = track1.substring(track1.indexOf("^") + 1, track1.lastIndexOf("^"));
            values.put("", holder);
        } else {
            values.put("", "");
            track1 = "";
        }

        if (!track2.isEmpty()) {
            // For example, "1234567890123456=2605101" gives card number 1234567890123456, expiry
            // "2605" and service code "101". A track 2 with no '=', or with fewer than seven
            // characters after it, makes the indexing throw, and startTransaction reports an
            // UNKNOWN error.
            String[] track2Fields = track2.split("=");
            String cardNumber = track2Fields[0];
            String track2Data = track2Fields[1];
            String expiryDate = track2Data.substring(0, 4);
            String serviceCode = track2Data.substring(4, 7);

            // Only card numbers of 10 to 16 characters pass; with the example above, 16 characters
            // is accepted.
            if (cardNumber == null || cardNumber.length() > 16 || cardNumber.length() < 10) {
                isReading = false;
                sendErrorMetrics(SrPagoDefinitions.Error.INVALID_CARD.name(), context.getString(R.string.invalid_card));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.INVALID_CARD, context.getString(R.string.invalid_card));
                    }
                });
                return 5004;
            }

            // With expiry "2605", emv_month gets "05" and the first two characters, "26", are
            // stored under the second key.
            values.put("emv_month", expiryDate.substring(2, 4));
            values.put("", expiryDate.substring(0, 2));
            values.put("emv_card_number", cardNumber.trim());

            // Service codes of chip cards must not be swiped
            if (serviceCode.equals(Definitions._221()) || serviceCode.equals("201") || serviceCode.startsWith("6")) {
                isReading = false;
                sendErrorMetrics(SrPagoDefinitions.Error.CARD_WITH_CHIP.name(), context.getString(R.string.card_with_chip));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_WITH_CHIP, context.getString(R.string.card_with_chip));
                    }
                });
                return 5004;
            }

            values.put("", "false");
            values.put("", "true");
        } else {
            isReading = false;
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_READ.name(), context.getString(R.string.card_read));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
            return 5004;
        }

        // StandardCharsets exists only from API 19 (KITKAT), so older devices encode by charset
        // name and must handle the checked exception, which ends the swipe with -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            values.put("emv_track1", Base64.encodeToString(track1.trim().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            values.put("emv_track2", Base64.encodeToString(track2.trim().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        } else {
            try {
                values.put("emv_track1", Base64.encodeToString(track1.trim().getBytes("UTF-8"), Base64.DEFAULT));
                values.put("emv_track2", Base64.encodeToString(track2.trim().getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                NewRelicReport.sendCaughtException(context, e);
                return -1;
            }
        }
        // Track 3 is always sent as "-", whatever the reader returned for it.
        values.put("emv_track3", "-");

        // Swipes go on only when PaymentPreferences allows them; otherwise MSR_NOT_ALLOWED is
        // posted and 5004 is returned.
        if (PaymentPreferences.getInstance(context).isBandCardPossible()) {
            isReading = true;

            prepareOperation(values);

            // An AMEX card opens the CVV popup and returns 0 without waiting on the latch. Other
            // cards validate months on the Handler thread and block here until
            // setOnlineProcessResult counts down.
            if (operation.getCard().getType().equals(Definitions.AMEX())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_AMEX_CVV);
                        setAmexCvvPopUp();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        validateMonths();
                    }
                });
                countDownLatch.await();
            }

            return 0;
        } else {
            isReading = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendErrorMetrics(SrPagoDefinitions.Error.MSR_NOT_ALLOWED.name(), context.getString(R.string.msr_not_allowed));
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, context.getString(R.string.msr_not_allowed));
                }
            });

            return 5004;
        }
    }

    //handle the chip cards
    private int handleICC() throws InterruptedException {
        Logger.logDebug(TAG, "handleICC() called");
        addToStackTrace("handleICC");
        if (pinTransaction) setCIVAuthTime();

        ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();

        int result = easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.getTransResultTag(), sDataOut);
        addToStackTrace("handleICC: getTransactionResult -> " + result);
        Logger.logDebug(TAG, "getTransactionResult: result = [" + result + ']');
        if (result != 0 && result != 5003) return result;

        // The hex form of the reader's reply loses its first four characters before being decoded
        // and forwarded.
        String tlv = Convert.bcdToStr(sDataOut.toByteArray());
        tlv = tlv.substring(4);
        tlv += "";
        Logger.logDebug(TAG, "" + tlv.length());
        Hashtable<String, String> values = new Hashtable<>();
        Hashtable<String, String> decodeTlv = TlvUtilities.decodeTLV(tlv);
        String pinExceeded, noAuthPerformed;
        String TVR = null;

        if (decodeTlv.get("") != null) {
            TVR = decodeTlv.get("");
            // Characters 4–5 of TVR are parsed as one hex byte, and a single character of its
            // formatted bit string decides each flag. A PIN-limit hit sets isPinExceeded so
            // processTransaction reports PIN_LIMIT_EXCEEDED for 4044, while the no-authentication
            // flag returns 4044 without it and is reported as CARD_DECLINED.
            int h = Integer.parseInt(TVR.substring(4, 6), 16);
            pinExceeded = String.format("", Integer.toBinaryString(h & 0xff)).replace(' ', '0');
            pinExceeded = pinExceeded.substring(2, 3); //0x20
            if (pinExceeded.equals("1"))
            {
                addToStackTrace("handleICC: pinExceeded -> true");
                isPinExceeded = true;
                return 4044;
            }

            h = Integer.parseInt(TVR.substring(4, 6), 16);
            noAuthPerformed = String.format("", Integer.toBinaryString(h & 0xff)).replace(' ', '0');
            noAuthPerformed = noAuthPerformed.substring(0, 1); //0x80
            if (noAuthPerformed.equals("1"))
            {
                addToStackTrace("handleICC: noAuthPerformed -> true");
                return 4044;
            }
        }
        if (decodeTlv.get("") != null) {
            values.put("", decodeTlv.get("").trim());
        } else {
            values.put("", "");
        }
        String expiryDate = decodeTlv.get("");

        // Uses the first expiry value when it has at least four characters. Otherwise four
        // characters are cut from a second decoded value, split into month and the other part, and
        // written back into the TLV (the tag the log names 5F24) with "28" appended.
        if (expiryDate != null && expiryDate.length() >= 4) {
            values.put("emv_month", expiryDate.substring(2, 4));
            values.put("", expiryDate.substring(0, 2));
        } else {
            expiryDate = decodeTlv.get("");
            if (expiryDate != null && expiryDate.length() >= 4) {
                expiryDate = expiryDate.substring(expiryDate.indexOf("") + 1, expiryDate.indexOf("") + 5);
                values.put("emv_month", expiryDate.substring(2, 4));
                values.put("", expiryDate.substring(0, 2));
                tlv = TlvUtilities.fillTag("", expiryDate.substring(0, 2) + expiryDate.substring(2, 4) + "28", tlv);
                addToStackTrace("handleICC: filledTag -> 5F24");
            } else {
                values.put("emv_month", "");
                values.put("", "");
            }
        }

        String pan = null;

        // The card number comes from the first decoded value when present. Otherwise it is the
        // part of a second value before a separator, also written back into the TLV. With neither,
        // the method returns -1, which processTransaction reports as CARD_READ.
        if ((pan = decodeTlv.get("")) != null && !pan.isEmpty())
            values.put("emv_card_number", pan.trim());
        else if ((pan = decodeTlv.get("")) != null && !pan.isEmpty()) {
            pan = decodeTlv.get("").substring(0, decodeTlv.get("").indexOf(""));
            values.put("emv_card_number", pan);
            tlv = TlvUtilities.fillTag("", pan, tlv);
        } else return -1;

        // Each fill only runs when the tag was decoded but empty; the two logged as 9F12 and 5F20
        // both copy the value of tag "50" from the current TLV.
        if (decodeTlv.get("") != null && decodeTlv.get("").isEmpty()) {
            tlv = TlvUtilities.fillTag("", "", tlv);
            addToStackTrace("handleICC: filledTag -> 9F34");
        }
        if (decodeTlv.get("") != null && decodeTlv.get("").isEmpty()) {
            // No fill value is set for this tag.
        }
        if (decodeTlv.get("") != null && decodeTlv.get("").isEmpty()) {
            tlv = TlvUtilities.fillTag("", TlvUtilities.getTagValue("50", tlv), tlv);
            addToStackTrace("handleICC: filledTag -> 9F12");
        }
        if (decodeTlv.get("") != null && decodeTlv.get("").isEmpty()) {
            tlv = TlvUtilities.fillTag("", TlvUtilities.getTagValue("50", tlv), tlv);
            addToStackTrace("handleICC: filledTag -> 5F20");
        }

        // The TLV is stored after all fills, so it carries the filled tags rather than the raw
        // reader data.
        values.put("", tlv);

        values.put("", "true");
        values.put("", "false");
        //Aqui se debe de poner el track 1, 2 y 3 (iccTrack1, iccTrack2, iccTrack3), si lo tenemos
        values.put("emv_track1", "");
        values.put("emv_track2", "");
        values.put("emv_track3", "");

        prepareOperation(values);

        // onRequestOnlineProcess asks for online authorization; this thread then blocks until
        // setOnlineProcessResult stores approved and transaction and counts down.
        onRequestOnlineProcess();
        countDownLatch.await();

        Logger.logDebug(TAG, "onlineResult -> Approved = " + approved);
        addToStackTrace("handleICC: onlineResult -> " + approved);

        ArrayList<TLVDataObject> list = new ArrayList<>();

        // The reply to the reader has the same shape either way, with 0x00 or 0x01 under the
        // two-byte tag. On approval it carries the server authorization code converted by
        // ASCIItoHEX, or a fixed default when there is none, plus the empty 0x91 entry. A decline
        // gets a fixed code instead.
        if (approved) {
            list.add(new TLVDataObject(new byte[]{0x03, 0x08}, new byte[]{0x00}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{}));

            if (transaction != null && transaction.getAuthorizationCode() != null) {
                String authCode = transaction.getAuthorizationCode();
                Logger.logDebug(TAG, "onlineResult -> authCode -> " + authCode);
                list.add(new TLVDataObject(new byte[]{(byte) 0x89}, Utilities.ASCIItoHEX(authCode)));
            } else {
                Logger.logDebug(TAG, "onlineResult -> authCode failed, setting default ");
                list.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{0x06, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35}));
            }

            list.add(new TLVDataObject(new byte[]{(byte) 0x91}, new byte[]{}));
        } else {
            list.add(new TLVDataObject(new byte[]{0x03, 0x08}, new byte[]{0x01}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}));
        }

        ByteArrayOutputStream sDataIn = new ByteArrayOutputStream();
        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list, sDataIn);
        Logger.logDebug(TAG, "sendOnlineProcess() Result = " + result);
        addToStackTrace("handleICC: setOnlineResult() -> " + result);

        // A failed completeTransaction is only logged and recorded in newRelicReport; it does not
        // change the approved outcome or the return value.
        result = easyLinkSdkManager.completeTransaction();

        Logger.logDebug(TAG, "completeTransaction() Result = " + result);
        addToStackTrace("handleICC: completeTransaction() -> " + result);
        if (result != 0) {
            Logger.logDebug(TAG, "completeTransaction() failed");
            newRelicReport.put(NewRelicReport.COMPLETE_TRANSATION_RESULT, result);
        }

        result = easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.getTransDataTagGet(), sDataIn);

        Logger.logDebug(TAG, "getTransactionData Result = " + result);
        addToStackTrace("handleICC: getTransactionData() -> " + result);

        // Only for logging. An exception from the substring, for example when the new data is
        // shorter than four characters, is sent to NewRelicReport and otherwise ignored.
        try {
            String newResult = Convert.bcdToStr(sDataIn.toByteArray());
            Logger.logDebug(TAG, "TLV after-> length " + tlv.substring(4, newResult.length()).length());
        } catch (Exception e) {
            NewRelicReport.sendCaughtException(context, e);
        }

        // Approved payments go on to validatePaymentDocuments; declines only post the finish
        // message here and return 1, which processTransaction maps to CARD_DECLINED.
        if (approved) {
            validatePaymentDocuments();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_FINISH);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return approved ? 0 : 1;
    }

    @Override
    public void onRequestOnlineProcess() {
        super.onRequestOnlineProcess();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        isWaitingForOnlineResult = true;
        validateMonths();
    }

    @Override
    public void setOnlineProcessResult(boolean approved, SrPagoTransaction srPagoTransaction) {
        super.setOnlineProcessResult(approved, srPagoTransaction);
        this.approved = approved;
        this.transaction = srPagoTransaction;

        onlineResult = srPagoTransaction;
        countDownLatch.countDown();
    }

    /**
     * Runs on the looper of the thread that built this reader, not necessarily the main thread.
     */
    protected void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * submit keeps any exception inside the returned Future, which is discarded, so failures only
     * surface through startTransaction's own catch.
     */
    void runInBackground(Runnable runnable) {
        backgroundExecutor.submit(runnable);
    }
}
