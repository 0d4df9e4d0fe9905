package sr.pago.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.LoginListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.pax.PaxD180;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.services.AuthService;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.services.UserServices;
import sr.pago.sdk.utils.Logger;

/**
 * Entry point of the SDK. It keeps the reader instance, the listeners and the last payment data in
 * one shared object. The reader choice, the Bluetooth address and the device info live in
 * preferences through Global, so they outlive this object.
 */
public class SrPago {
    private static final String TAG = "SrPagoV2";

    private static SrPago srPago;
    private Context context;
    private PaymentListener paymentListener;
    private ReaderListener readerListener;
    private HashMap<String, Object> additionalData;
    private BaseReader reader;

    /**
     * Makes the main instance the SDK
     *
     * @return Main SDK instance (singleton)
     */
    public static SrPago getInstance() {
        // Created lazily on the first call, then the same instance is returned on every later
        // call.
        if (srPago == null) srPago = new SrPago();
        return srPago;
    }

    public static void setLogEnable(boolean logEnable) {
        Logger.enableLog(logEnable);
    }

    public void setReader(@NonNull Context context, @NonNull SrPagoDefinitions.Reader srPagoReader) {
        // The reader is stored as an integer, not as the enum name. getReaderType reads it back
        // with the same mapping.
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(srPagoReader));
    }

    public SrPagoDefinitions.Reader getReaderType(@NonNull Context context) {
        try {
            // Reading the key as an int throws ClassCastException when the preference still holds
            // a string value. That case falls through to the migration below.
            return SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        } catch (ClassCastException ex) {
            // The reader used to be stored as a string; migrate it to its integer value
            String sReader = Global.getStringKey(context, "reader_default");
            // The string entry is removed before the int is written, so the key never holds the
            // old string and the new int at once.
            Global.clearPreference(context, "reader_default");
            // Each case label matches the name of a Reader constant. An unrecognised string leaves
            // the key cleared with nothing written back.
            switch(sReader){
                case "QPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER));
                    break;
                case "QPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER));
                    break;
                case "BBPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER));
                    break;
                case "BBPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER));
                    break;
                case "PAX_D180":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.PAX_D180));
                    break;
                case "NO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
                    break;
            }
            // This read goes through the same integer mapping as the normal path. For example, a
            // stored "PAX_D180" becomes 4 and then PAX_D180.
            return SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        }
    }

    public BaseReader getReader() {
        return this.reader;
    }

    /**
     * Sets a Bluetooth mac address
     *
     * @param context
     * @param macAddress
     */
    public void setBluetoothAddress(Context context, String macAddress) {
        Global.setStringKey(context, "bluetooth_address", macAddress);
        // Other methods read this field later, such as setEnergyMode and makePayment. Every setter
        // that takes a Context refreshes it.
        this.context = context;
    }

    /**
     * Clears the bluetooth pair
     *
     * @param context the context from where the function is called
     */
    public void clearBluetoothAddress(Context context) {
        // Both the QPOS specific address key and the generic "bluetooth_address" key are cleared,
        // so neither reader family finds an old pairing.
        Global.setStringKey(context, QposReader.ADDRESS, null);
        Global.setStringKey(context, "bluetooth_address", null);
        this.context = context;
    }

    /**
     * Starts updating the reader
     *
     * @param firmwareFileName firmware file name
     * @param firmwareFilePath firmware file path
     * @param updateReaderListener listener for firmware update methods
     */
    public void updateReader(String firmwareFileName, String firmwareFilePath, UpdateReaderListener updateReaderListener) {
        reader.updateReader(firmwareFileName, firmwareFilePath, updateReaderListener);
    }

    /**
     * Does a null check on the reader and inits
     *
     * @param context context from where the reader is calling
     */
    public void startReader(@NonNull Context context, @NonNull ReaderListener readerListener) {
        // The listener is stored before the reader is resolved, so it is kept even when the stored
        // type turns out to be invalid.
        this.readerListener = readerListener;
        this.context = context;

        // The reader is built only once. Later calls reuse the existing instance even if the
        // stored type has changed, until clearReaderVinculation sets it back to null.
        if (this.reader == null) {
            switch (getReaderType(context)) {
                case QPOS_AUDIO_READER:
                    reader = new QposAudio(this.context);
                    break;
                case QPOS_BLUETOOTH_READER:
                    reader = new QposBluetooth(this.context);
                    break;
                case BBPOS_AUDIO_READER:
                    reader = new BbposAudio(this.context);
                    break;
                case BBPOS_BLUETOOTH_READER:
                    reader = new BbposBluetooth(this.context);
                    break;
                case PAX_D180:
                    reader = new PaxD180(this.context);
                    break;
                // NO_READER, and any stored integer outside 0..4, ends here. No reader is created
                // and the method returns before setReaderListener or startReader run.
                default:
                    readerListener.onError(SrPagoDefinitions.Error.INVALID_READER);
                    return;
            }
        }

        // The listener is attached on every call, including when an existing reader is reused, so
        // events go to the most recent caller.
        this.reader.setReaderListener(readerListener);

        reader.startReader(context);
    }

    /**
     * Try to stop the reader
     */
    public void stopReader() {
        if (reader != null) {
            reader.stopReader();
        }
    }

    /**
     * Resets the reader
     */
    public void resetReader() {
        if (reader != null) {
            reader.resetReader();
        }
    }

    /**
     * Stops the reader and clears the stored reader type, device info and bluetooth address
     *
     * @param context
     */
    public void clearReaderVinculation(@NonNull Context context) {
        Logger.logDebug(TAG, "clearReaderVinculation");
        this.context = context;
        // The reader is stopped first while the reference is still set. Once reader is null,
        // stopReader does nothing.
        stopReader();
        // NO_READER maps to -1. fromInteger(-1) gives NO_READER again, so startReader reports
        // INVALID_READER until a reader is chosen.
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
        // An empty deviceInfo makes isReaderVinculated return false.
        Global.setStringKey(context, "deviceInfo", "");
        Global.clearPreference(context, "key_pax_configured");
        clearBluetoothAddress(context);
        // Clearing the instance forces the next startReader to build a new reader from the stored
        // type.
        reader = null;
    }

    /**
     * Is reader connected
     *
     * @return true if connected
     */
    public boolean isReaderConnected() {
        Logger.logDebug(TAG, "isReaderConnected");
        if (reader != null) {
            return reader.isReaderConnected();
        } else {
            return false;
        }
    }

    /**
     * Requests the reader information, delivered through the given listener
     */
    public void getReaderInfo(ReaderListener readerListener) {
        // Without a reader this call does nothing, and the listener is never called.
        if (this.reader != null) {
            this.reader.setReaderListener(readerListener);
            this.reader.getReaderInfo();
        }
    }

    /**
     * Checks the status of the reader
     *
     * @param context context from where is being called
     * @return true if the reader is vinculated
     */
    public boolean isReaderVinculated(Context context) {
        this.context = context;
        // Both "pxlNull" and "" count as not linked. The empty string is what
        // clearReaderVinculation writes.
        return !Global.getStringKey(context, "deviceInfo").equals(Global.NULL) && !Global.getStringKey(context, "deviceInfo").equals("");
    }

    /**
     * Sets energy mode
     *
     * @param energyMode energy mode
     */
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode");

        if (reader != null) {
            // The decision uses the reader type stored in preferences, not the class of the reader
            // instance, and reads it through the context last given to this object.
            switch (SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(this.context, "reader_default"))) {
                // Only the Bluetooth readers and the PAX D180 accept an energy mode, and only
                // while connected.
                case QPOS_BLUETOOTH_READER:
                case BBPOS_BLUETOOTH_READER:
                case PAX_D180:
                    if (reader.isReaderConnected())
                        reader.setEnergyMode(energyMode);
                    else if (readerListener != null)
                        readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);

                    break;
                // Audio readers and NO_READER always get INVALID_CMD. The error is reported only
                // if a ReaderListener was registered.
                default:
                    if (readerListener != null)
                        readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                    break;
            }
        } else if (readerListener != null)
            readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
    }

    /**
     * Starts a payment with the connected reader
     *
     * @param amount         amount of the transaction
     * @param tip            tip of the transaction
     * @param reference      reference of transaction
     * @param srPagoListener srPagoListener
     */
    public void makePayment(double amount, double tip, String reference, @NonNull PaymentListener srPagoListener) throws Exception {
        makePayment(amount, tip, reference, "", srPagoListener, null);
    }

    /**
     * Starts a payment with the connected reader
     *
     * @param amount
     * @param tip
     * @param reference
     * @param srPagoListener
     * @param additionalData
     */
    public void makePayment(double amount, double tip, String reference, @NonNull PaymentListener srPagoListener, HashMap<String, Object> additionalData) throws Exception {
        makePayment(amount, tip, reference, "", srPagoListener, additionalData);
    }

    /**
     * Starts a payment with the connected reader if the stored token has not expired
     *
     * @param amount
     * @param tip
     * @param reference
     * @param affiliation
     * @param srPagoListener
     * @param additionalData
     */
    public void makePayment(double amount, double tip, String reference, String affiliation, @NonNull PaymentListener srPagoListener, HashMap<String, Object> additionalData) throws Exception {
        Logger.logDebug(TAG, "makePayment");

        // The listener and the extra data are stored before any check. A call that throws or fails
        // still replaces the previous values.
        paymentListener = srPagoListener;
        this.additionalData = additionalData;

        // startReader must have run with a type that built a reader. It is the only place that
        // sets both reader and readerListener.
        if (reader == null || readerListener == null)
            throw new InvalidParameterException("Please make sure you configured a reader and called setSrpagoListener() before" +
                    " calling prepareTransaction()");
        if (reader.isReaderConnected()) {
            // prepareTransaction runs only when the reader is free, so an attempt refused as busy
            // leaves the running transaction as it is.
            if (!reader.isReading()) {
                reader.prepareTransaction();
                String token_exp = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
                // "pxlNull" is treated as no stored token, so the payment is refused without
                // contacting the reader.
                if (!token_exp.equals(Global.NULL)) {
                    // The expiry is parsed with Locale.US and the configured zone, so the result
                    // does not depend on the device locale or time zone. A ParseException here is
                    // not caught and goes to the caller.
                    SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                    Date dateToken = sdf.parse(token_exp);
                    Calendar today = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(dateToken);
                    // The payment starts only while the current time is strictly before the
                    // expiry. An expiry equal to now counts as expired.
                    if (today.compareTo(c2) == -1) {
                        // The extra data is handed to the reader just before startTransaction, so
                        // the reader sees the data given to this call.
                        reader.setAdditionalData(additionalData);
                        reader.startTransaction(amount, tip, reference, affiliation, srPagoListener);
                    } else
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.TOKEN_EXPIRED, "El token ha expirado.");
                } else
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token válido.");

            } else
                paymentListener.onPaymentError(SrPagoDefinitions.Error.READER_BUSY, context.getString(R.string.reader_busy));

        } else
            paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "Favor de conectar un lector para poder realizar un cobro.");
    }

    /**
     * Activate the months screen
     *
     * @param months says the month selected
     */
    public void selectMonths(int months) {
        if (reader != null) {
            reader.onMonthsSelected(months);
        }
    }

    /**
     * Will cancel the pending payment depending on the current status
     */
    public void cancelPayment() {
        if (reader != null) {
            reader.cancelTransaction();
        }
    }

    /**
     * Method used for to make a refund from a successful card payment
     *
     * @param context             Activity context
     * @param idTransaction       Transaction ID
     * @param cancelOperationListener listener for the refund result
     */
    public void makeRefund(Context context, String idTransaction, CancelOperationListener cancelOperationListener) {
        this.context = context;
        OperationsServices.cancelOperation(context, cancelOperationListener, idTransaction);
    }

    /**
     * Asigna el applicaction id y secret key para permitir la comunicación
     * con el sdk.
     *
     * @param applicationId  Application ID asignado por SrPago
     * @param keySecret secretKey asignada para poder comunicarse con SrPago
     */
    public static void setCredentials(String applicationId, String keySecret) {
        Definitions.setCredentials(applicationId, keySecret);
    }

    /**
     * Elimina las key de SrPago que ha ingresada al SDK
     *
     * @param context context de activity
     */
    public static void clearCredentials(Context context) {
        Global.clearAll(context);
    }

    /**
     * Authenticates Application into the SrPago services unless
     * the stored token is still valid
     *
     * @param context      context
     * @param authListener listener for the authentication result
     */
    public static void authenticateApp(Context context, AuthListener authListener) {
        authenticateApp(context, authListener, null, null);
    }

    /**
     * Authenticates Application into the SrPago services unless
     * the stored token is still valid
     *
     * @param context      context
     * @param authListener listener for the authentication result
     * @param key          not used
     * @param secret       not used
     */
    public static void authenticateApp(Context context, AuthListener authListener,
                                       String key, String secret) {

        String token_exp = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        // With no stored expiry a login request is always made.
        if (token_exp.equals(Global.NULL)) {
            AuthService.loginApp(context, authListener);
        } else {
            // The expiry is parsed the same way as in makePayment, in the fixed locale and zone.
            SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));

            try {
                Date dateToken = sdf.parse(token_exp);
                Calendar today = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c2.setTime(dateToken);
                // If the token is still valid, success is reported at once and AuthService is not
                // called.
                if (today.compareTo(c2) == -1) {
                    authListener.onAuthSuccess();
                    Logger.logDebug(Definitions.AUTH(), Definitions.ALREADY());
                } else {
                    AuthService.loginApp(context, authListener);
                }
            } catch (Exception e) {
                // Any failure while parsing or comparing the stored expiry is reported as
                // INVALID_BUNDLE_IDENTIFIER.
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }

    /**
     * Authenticate the user with the SrPago services
     *
     * @param context       context
     * @param loginListener listener that wraps callback methods pass as an argument, from the library
     * @param email         user email
     * @param password      password associated to the email
     * @param operator      operator
     */
    public static void authenticateUser(Context context, LoginListener loginListener,
                                        String email, String password, String operator) {
        String token_exp = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        // This checks the same stored expiry as authenticateApp. A valid token skips the login and
        // ignores email, password and operator.
        if (token_exp.equals(Global.NULL)) {
            UserServices.login(context, loginListener, email,
                    password, operator);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));

            try {
                Date dateToken = sdf.parse(token_exp);
                Calendar today = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c2.setTime(dateToken);
                if (today.compareTo(c2) == -1) {
                    loginListener.onSuccess();
                    Logger.logDebug(Definitions.AUTH(), Definitions.ALREADY());
                } else {
                    UserServices.login(context, loginListener, email,
                            password, operator);
                }
            } catch (Exception e) {
                // As in authenticateApp, a failure while parsing the stored expiry is reported as
                // INVALID_BUNDLE_IDENTIFIER.
                loginListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }

    /*
     *  Deprecated section
     */

    /**
     * @deprecated No longer supported
     */
    @Deprecated
    public void resetPos() {
        resetReader();
    }

    /**
     * @deprecated No longer supported
     */
    @Deprecated
    public void setInit(boolean should_unpair) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported, use {@link SrPago#isReaderConnected()} instead
     */
    @Deprecated
    public boolean readerIsInit() {
        return isReaderConnected();
    }

    /**
     * @deprecated No longer supported, please use
     * {@link SrPago#makePayment(double, double, String, PaymentListener)}
     * or any of its variants instead.
     */
    @Deprecated
    public void callPayment(PaymentListener srPagoListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use " +
                "prepareTransaction(double, double, String, PaymentListener)} " +
                " or any of its variants instead.");
    }

    /**
     * @deprecated No longer supported, please use {@link SrPago#makeRefund(Context, String, CancelOperationListener)} instead
     */
    @Deprecated
    public void devolutionWithId(String transaction_id) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use makeRefund(Context, String, CancelOperationListener) instead");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        cancelPayment();
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void sendAPDU(String apdu_string) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void readEMVOffline() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void setListenertoReader(ReaderListener readerListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void activateMonths(int months) {
        selectMonths(months);
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public void init(Application application) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public Context getContext() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public static void canLog(boolean should_log) {
        setLogEnable(should_log);
    }

    /**
     * @deprecated No longer supported, use {@link SrPago#startReader(Context, ReaderListener)} instead
     */
    @Deprecated
    public void initReader(Context mContext) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported. please use startReader(Context, SrPagoListener)");
    }

    public void setContext(@NonNull Context mContext) {
        reader.setContext(mContext);
    }
}
