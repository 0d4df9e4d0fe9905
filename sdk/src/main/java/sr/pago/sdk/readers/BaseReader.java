/*
 * Drives one card payment from reader events to the server and back, and holds behavior shared by
 * every reader subclass. A subclass calls prepareTransaction and startTransaction, then feeds card
 * data through handleMsr, handleIcc or prepareOperation into the shared Operation. validateMonths,
 * run directly or after the CVV dialog, either asks the host to pick installments through
 * requestMonths and onMonthsSelected or goes straight to sendPayment. A successful payment then
 * leads to setOnlineProcessResult for a reader awaiting an online result, to a refund when
 * reverseOperation is set, or, for swiped cards, to document validation, the signature screen and
 * the static onSignatureCompleteListener, which hands the transaction and its documents to the
 * PaymentListener. The listener, transaction, documents, debug flag, server-error flag and report
 * map are static, so all instances and that static listener share them, and most steps also record
 * timing and status into the report map.
 */
package sr.pago.sdk.readers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bbpos.bbdevice.BBDeviceController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import sr.pago.sdk.LocationUpdateService;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPago;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.OnMonthsListener;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.PaymentValidateDocumentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TlvUtilities;
import sr.pago.sdk.utils.Utilities;

import static sr.pago.sdk.SrPagoDefinitions.Status.ON_REQUEST_MONTHS;
import static sr.pago.sdk.SrPagoDefinitions.Status.ON_REQUEST_SET_AMOUNT;
import static sr.pago.sdk.SrPagoDefinitions.Status.ON_REQUEST_TERMINAL_TIME;
import static sr.pago.sdk.SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED;
import static sr.pago.sdk.definitions.Definitions.ACCEPT;
import static sr.pago.sdk.definitions.Definitions.CANCEL;
import static sr.pago.sdk.definitions.Definitions.CARD_HOLDER_NAME;
import static sr.pago.sdk.definitions.Definitions.EMPTY;
import static sr.pago.sdk.definitions.Definitions.ENC_TRACK_1;
import static sr.pago.sdk.definitions.Definitions.ENC_TRACK_2;
import static sr.pago.sdk.definitions.Definitions.ENC_TRACK_3;
import static sr.pago.sdk.definitions.Definitions.EOF;
import static sr.pago.sdk.definitions.Definitions.FALSE;
import static sr.pago.sdk.definitions.Definitions.FORMATTED_NUMBER;
import static sr.pago.sdk.definitions.Definitions.MASKED_PAN;
import static sr.pago.sdk.definitions.Definitions.TRUE;
import static sr.pago.sdk.definitions.Definitions.WRITE_CVV;
import static sr.pago.sdk.definitions.Definitions._00000;
import static sr.pago.sdk.definitions.Definitions._5F20;
import static sr.pago.sdk.definitions.Definitions._5F24;

/**
 * This is the base Reader class.
 *
 * This class is in charge of the transaction flow.
 * Also, it contains common behaviors for all readers.
 *
 */
@SuppressWarnings("unused")
public abstract class BaseReader {

  /**
   * Tag for the debug and warning logs written by this class.
   */
  private static final String TAG = "BaseReader";
  /**
   * Separate tag under which addToStackTrace mirrors each step into the info log, so the step
   * trail can be filtered apart from debug output.
   */
  private static final String TAG_INFO = "SDK-TP";

  /**
   * Flag to decide which payment method will be used
   */
  protected boolean useCard = false;

  // region Helper Variables

  /**
   * Flag that sets to true if a transaction has been started with a customer payment method
   */
  protected boolean isReading;

  /**
   * Flag that sets to true if the reader is connected with the device
   */
  protected boolean isReaderConnected;

  /**
   * Flag that sets to true when the SDK is waiting for an online call to be processed
   */
  protected boolean isWaitingForOnlineResult;

  /**
   * Flag that sets to true if the payment server encounters an error
   */
  protected static boolean paymentServerErrorEncountered;

  /**
   * Set to empty by the constructor and replaced only in the CVV dialog's accept handler, where it
   * receives the encrypted fixed placeholder rather than a typed PIN.
   */
  private String encryptedPin;
  /**
   * Encrypted CVV from the dialog; it is also copied into the card's security code, which is what
   * goes out with the payment request.
   */
  private String encryptedCvv;

  /**
   * Replaced with a fresh Operation by prepareTransaction; handleMsr, handleIcc, prepareOperation
   * and the payment calls all dereference it, so prepareTransaction must run before any card data
   * arrives.
   */
  protected Operation operation;
  /**
   * Used for services, dialogs, activity launches and reports; setAmexCvvPopUp casts it to
   * AppCompatActivity, so it must be one whenever a CVV is requested.
   */
  protected Context context;

  /**
   * Flag that instructs the SDK to cancel the operation
   */
  protected boolean cancelOperation;

  /**
   * Copied onto the card by each of the card-filling methods.
   */
  protected String affiliation;
  /**
   * Set on the Operation and also passed as its own argument to makePayment.
   */
  protected String reference;

  /**
   * Base amount; getFinalAmount adds the tip to it and rounds to two decimals before it is sent or
   * put into the months list.
   */
  protected double amount;
  /**
   * Added into the final amount and also passed separately to makePayment.
   */
  protected double tip;

  /**
   * Passed unchanged to makePayment; empty unless a subclass sets it.
   */
  protected String currencyChars = "";

  /**
   * Static, so the listener given to the most recent startTransaction serves every instance and
   * the static signature listener; several paths call it without a null check.
   */
  protected static PaymentListener paymentListener;
  protected ReaderListener readerListener;

  public HashMap<String, Object> additionalData;
  /**
   * Read from Global on each construction and passed to Utilities.encrypt as its debug flag.
   */
  private static boolean isInDebugMode;

  /**
   * When true, a successful payment is answered with a decline to a waiting reader and a refund of
   * the new transaction instead of completion.
   */
  protected boolean reverseOperation;
  /**
   * Options offered by the server, kept between requestMonths and onMonthsSelected so the chosen
   * option's commission can be looked up; cleared after use.
   */
  private ArrayList<PaymentMonth> availableMonths;
  /**
   * Reset by startTransaction and set when the CVV dialog opens; getTransactionTimeSpent uses it
   * to leave CVV typing time out of the metric.
   */
  private boolean cvvRequested;
  /**
   * Installment count sent with the payment as a string; starts at 0 and changes only in
   * onMonthsSelected.
   */
  private int months = 0;

  protected AlertDialog alertMonths;
  protected boolean successOperation;

  /**
   * Decides after document validation whether the signature screen is skipped, is sent with the
   * payment, and switches the time metric formula the same way cvvRequested does.
   */
  protected boolean pinTransaction;
  protected boolean isPinExceeded;
  protected boolean pinFailed;
  protected boolean transactionType;
  protected Card.CardMethod cardMethod;
  protected boolean sendSuccessMetricsAfterValidateDocuments;

  // endregion Helper Variables

  private static List<SPTransactionDocument> documents;
  /**
   * Static, filled from the first item of a successful payment response; validatePaymentDocuments,
   * openSignature and the signature listener read it, so they must run only after that success.
   */
  protected static SrPagoTransaction srPagoTransaction;

  /**
   * Default constructor for the class
   */
  public BaseReader(@NonNull Context context) {
    // The debug flag is static, so constructing any reader updates it for every instance.
    isInDebugMode = Global.isInDebugMode(context);
    this.context = context;
    // PIN and CVV start as empty strings; only the CVV dialog replaces them.
    encryptedPin = EMPTY();
    encryptedCvv = EMPTY();
  }

  // region CALLBACKS

  /**
   * Starts the scheme with the reader
   *
   * @param context application's context
   */
  @CallSuper
  public void startReader(Context context) {
    Logger.logDebug(TAG, "startReader() called with: context = [" + context + "]");
    addToStackTrace("startReader");
    // The location service started here feeds LocationUpdateService.getLastLocation, which
    // setPaymentMetrics reads for latitude and longitude.
    context.startService(new Intent(context, LocationUpdateService.class));
  }

  /**
   * Stops the scheme with the reader
   * If any, releases all resources used in the process
   */
  @CallSuper
  public void stopReader() {
    Logger.logDebug(TAG, "stopReader() called");
    addToStackTrace("stopReader");
  }

  /**
   * Get all information from reader
   */
  @CallSuper
  public void getReaderInfo() {
    Logger.logDebug(TAG, "getReaderInfo() called");
    addToStackTrace("getReaderInfo");
  }

  /**
   * Returns a flag if the reader is connected
   * @return isReaderConnected
   */
  @CallSuper
  public boolean isReaderConnected() {
    // Reports the flag only; it becomes true in handleDeviceInfo and nothing in this class clears
    // it.
    Logger.logDebug(TAG, "isReaderConnected() returned: " + isReaderConnected);
    return isReaderConnected;
  }

  /**
   * Perform the operations that resets the readers
   */
  @CallSuper
  public void resetReader() {
    Logger.logDebug(TAG, "resetReader() called");
    addToStackTrace("resetReader");
  }

  /**
   * Checks if the SDK is perfoming a transaction.
   * @return isReading
   */
  @CallSuper
  public final boolean isReading() {
    Logger.logDebug(TAG, "isReading() returned: " + isReading);
    return isReading;
  }

  /**
   * Handles the device information and marks the reader as connected
   *
   * @param values contains information data returned by the reader
   * @param type  indentifier of the incoming even
   */
  @CallSuper
  protected void handleDeviceInfo(Hashtable<String, String> values, String type) {
    Logger.logDebug(TAG, "handleDeviceInfo() called with: deviceInfoData = [" + values + "], type = [" + type + "]");
    addToStackTrace("handleDeviceInfo");
    // Receiving device information is what marks the reader connected, so overriding subclasses
    // must call super to keep this.
    isReaderConnected = true;
  }

  /**
   * Prepares and initializes the SDK for a transaction
   */
  @CallSuper
  public void prepareTransaction() {
    Logger.logDebug(TAG, "prepareTransaction() called");
    addToStackTrace("prepareTransaction");
    // A new Operation discards the card data of any earlier transaction.
    operation = new Operation(context);
    // Emptying the shared report map starts this transaction's report; keys from an earlier
    // transaction would otherwise be sent again.
    newRelicReport.clear();
    // Per-transaction flags are reset so results of a previous payment don't carry over.
    paymentServerErrorEncountered = false;
    isWaitingForOnlineResult = false;
    isPinExceeded = false;
  }

  /**
   * Starts a transaction
   *
   * @param amount base amount of the transaction
   * @param tip additional tip of the transaction
   * @param reference description  provided by the developer
   * @param affiliation custom identifier provided byt the developter
   * @param listener for real-time events
   */
  @CallSuper
  public void startTransaction(final double amount, final double tip, final String reference,final String affiliation,  final PaymentListener listener) {
    Logger.logDebug(TAG, "startTransaction() called with: amount = [" + amount + "], tip = [" + tip + "], reference = [" + reference + "], affiliation = [" + affiliation + "], listener = [" + listener + "]");
    addToStackTrace("startTransaction");
    // Stores the values read later by the card-filling methods, getFinalAmount and sendPayment.
    this.affiliation = affiliation;
    this.reference = reference;
    this.amount = amount;
    this.tip = tip;
    // Cleared so the time metric treats this transaction as having no CVV prompt until the dialog
    // opens.
    this.cvvRequested = false;
    // Assigns the static listener, replacing the one in use by any other instance.
    paymentListener = listener;
  }

  /**
   * Cancels an ongoing transaction
   */
  @CallSuper
  public void cancelTransaction() {
    Logger.logDebug(TAG, "cancelTransaction() called");
    addToStackTrace("cancelTransaction");
  }

  /**
   * Requests reader to start be check for a card
   */
  @CallSuper
  public void checkCard() {
    Logger.logDebug(TAG, "checkCard() called");
    addToStackTrace("checkCard");
  }

  /**
   * Requests reader to start be check for a card listener
   */
  public void onReturnCheckCardResult(){}

  /**
   * Waits for a card
   */
  @CallSuper
  public void onWaitingForCard() {
    Logger.logDebug(TAG, "onWaitingForCard() called");
    addToStackTrace("onWaitingForCard");
  }

  /**
   * Gets the time from the reader
   */
  @CallSuper
  public void onRequestTerminalTime() {
    Logger.logDebug(TAG, "onRequestTerminalTime() called");
    addToStackTrace("onRequestTerminalTime");
    // The null check lets this notice fire before startTransaction has supplied a listener.
    if(paymentListener != null){
      paymentListener.onUpdateMessage(ON_REQUEST_TERMINAL_TIME);
    }
  }

  /**
   * Sets the server time to the reader
   *
   * @param serverTime formatted server time to send to reader
   */
  @CallSuper
  public void setServerTime(String serverTime) {
    Logger.logDebug(TAG, "setServerTime() called with: serverTime = [" + serverTime + "]");
    addToStackTrace("setServerTime: " + serverTime);
  }

  /**
   * Gets the amount operation
   */
  @CallSuper
  public void onRequestSetAmount() {
    Logger.logDebug(TAG, "onRequestSetAmount() called");
    addToStackTrace("onRequestSetAmount");
    if(paymentListener != null){
      paymentListener.onUpdateMessage(ON_REQUEST_SET_AMOUNT);
    }
  }

  public void setAmount() {}

  public void onRequestSelectApplication() { }

  public void selectApplication(){ }

  /**
   * Fills the operation with the information of a swiped card
   *
   * @param info formatted information after a successful swipe
   */
  @CallSuper
  protected void handleMsr(Hashtable<String, String> info) {
    Logger.logDebug(TAG, "handleMsr() called");
    addToStackTrace("handleMsr");
    // Requires a card holder name entry, because trim on a missing entry throws a
    // NullPointerException. The flags below mark the card as swiped, which later routes a
    // successful payment to document validation.
    operation.getCard().setCardHolderName(info.get(CARD_HOLDER_NAME()).trim());
    operation.getCard().setCardNumber(info.get(MASKED_PAN()));
    operation.getCard().setEmvFlag(FALSE());
    operation.getCard().setMsrFlag(TRUE());
    operation.getCard().setAffiliation(affiliation);
    operation.getCard().setMsr1(info.get(ENC_TRACK_1()));
    operation.getCard().setMsr2(info.get(ENC_TRACK_2()));
    operation.getCard().setMsr3(info.get(ENC_TRACK_3()));
    // The base amount without tip; the tip reaches the server separately through makePayment.
    operation.setAmount(String.valueOf(amount));
    operation.setReference(reference);
  }

  /**
   * Validates a chip card. The parameter should contain chip information
   *
   * @param tlv a TLV package containing chip information
   * @return a boolean if information was processed successfully
   */
  @CallSuper
  protected boolean handleIcc(String tlv) {
    Logger.logDebug(TAG, "handleIcc() called");
    addToStackTrace("handleIcc");
    // The raw TLV is stored whole before decoding, so it stays on the card even if the name or
    // number can't be read.
    operation.getCard().setData(tlv);
    // decodeTlv turns the TLV string into a map from tag to value string, which the lookups below
    // read.
    Hashtable<String, String> info = BBDeviceController.decodeTlv(tlv);
    String cardHolderName = EMPTY();
    String cardNumber;
    try {
      // The name arrives as hex text; it is converted to ASCII, the EOF marker is removed and
      // surrounding spaces are trimmed.
      cardHolderName = TlvUtilities.hexToAscii(info.get(_5F20()));
      cardHolderName = cardHolderName.replace(EOF(), EMPTY());
      cardHolderName = cardHolderName.trim();
    } catch (Exception ex) {
      // A failure here clears isReading and leaves the name empty, yet processing continues and
      // the method still returns true.
      isReading = false;
      cardHolderName = EMPTY();
    }
    // Expiry comes from the first entry present with at least four characters: the _5F24 entry,
    // then "59", then "57". Characters 0 to 1 become the year and 2 to 3 the month, so a value
    // starting YYMM gives year YY and month MM.
    if (info.get(_5F24()) != null && info.get(_5F24()).length() >= 4) {
      operation.getCard().setCardMonth(info.get(_5F24()).substring(2, 4));
      operation.getCard().setCardYear(info.get(_5F24()).substring(0, 2));
    } else if (info.get("59") != null && info.get("59").length() >= 4) {
      operation.getCard().setCardMonth(info.get("59").substring(2, 4));
      operation.getCard().setCardYear(info.get("59").substring(0, 2));
    } else if (info.get("57") != null && info.get("57").length() >= 4) {
      // The "57" entry holds the number, a "D" separator, then the expiry; the four characters
      // after the first "D" are taken. With no "D", indexOf gives -1 and the first four characters
      // are taken instead.
      String expiration = info.get("57");
      expiration = expiration.substring(expiration.indexOf("D") + 1, expiration.indexOf("D") + 5);
      operation.getCard().setCardMonth(expiration.substring(2, 4));
      operation.getCard().setCardYear(expiration.substring(0, 2));
    }

    operation.getCard().setCardHolderName(cardHolderName);

    // The number comes from the masked PAN entry; if setting it throws a NullPointerException the
    // "5A" entry is tried, and if that throws too, the digits before the "D" in the "57" entry are
    // used.
    try {
      operation.getCard().setCardNumber(info.get(MASKED_PAN()));
    } catch (NullPointerException ex) {
      try {
        operation.getCard().setCardNumber(info.get("5A"));
      } catch (Exception ex1) {
        cardNumber = info.get("57");
        cardNumber = cardNumber.substring(0, cardNumber.indexOf("D"));
        operation.getCard().setCardNumber(cardNumber);
      }
    }

    // Fill emv info
    operation.getCard().setEmvFlag(TRUE());
    // Chip cards are flagged EMV and not MSR, with the track fields blanked, so sendPayment never
    // sends them to validatePaymentDocuments.
    operation.getCard().setMsrFlag(FALSE());
    operation.getCard().setMsr1(EMPTY());
    operation.getCard().setMsr2(EMPTY());
    operation.getCard().setMsr3(EMPTY());

    operation.getCard().setAffiliation(affiliation);
    operation.setReference(reference);
    operation.setAmount(String.valueOf(amount));

    // Returns true on every path that completes, including when name parsing failed.
    return true;
  }

  /**
   * Prompts the user to input the pin
   */
  public void onRequestPinEntry() { }

  /**
   * The reader will return the entered pin
   */
  public void onReturnPinEntryResult() {}

  /**
   * Callback to enforce an online process
   */
  @CallSuper
  public void onRequestOnlineProcess() {
    Logger.logDebug(TAG, "onRequestOnlineProcess() called");
    addToStackTrace("onRequestOnlineProcess");
  }

  /**
   * Sets the result of the online process on the reader
   * @param approved result of the operation
   * @param onlineResult online response generated by the card processor
   */
  @CallSuper
  protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult){
    Logger.logDebug(TAG, "setOnlineProcessResult() called with: approved = [" + approved + "], onlineResult = [" + onlineResult + "]");
    addToStackTrace("setOnlineProcessResult: " + approved);
  }

  /**
   * Receives the batch data generated when the transaction was processed
   */
  @CallSuper
  protected void onReturnBatchData(String batchData) {
    Logger.logDebug(TAG, "onReturnBatchData() called");
    addToStackTrace("onReturnBatchData");
    // Once batch data arrives the wait for an online result is over, so a payment response
    // arriving after this no longer calls setOnlineProcessResult.
    this.isWaitingForOnlineResult = false;
  }

  /**
   * Returns a result of the transaction operation
   */
  public void onReturnTransactionResult() {}

  /**
   * Called when en error occurs in a transaction
   */
  public void onError() {}

  /**
   * Returns information after a reveral operation
   */
  public void onReturnReversalData() {}

  /**
   *
   * @param energyMode sets the enegy mode for the reader
   */
  @CallSuper
  public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
    Logger.logDebug(TAG, "setEnergyMode() called with: energyMode = [" + energyMode + "]");
  }

  /**
   * Updates reader firtmware
   */
  public void updateReader(String imageType, String imagePath, final UpdateReaderListener listener) {
    Logger.logDebug(TAG, "updateReader() called with: fileName = [" + imageType + "], filePath = [" + imagePath + "], listener = [" + listener + "]");
  }

  /**
   * Launches the reader autoconfigure method
   */
  public void startAutoconfig() {
    Logger.logDebug(TAG, "startAutoconfig() called");
  }

  /**
   * Cancels the autoconfiguration process
   */
  public void cancelAutoconfig() {
    Logger.logDebug(TAG, "cancelAutoconfig() called");
  }

  /**
   * Returns the general listener instance
   * @return readerListener
   */
  public ReaderListener getReaderListener() {
    return readerListener;
  }

  /**
   * Sets the general listener
   * @param readerListener ReaderListener instance
   */
  public void setReaderListener(ReaderListener readerListener) {
    this.readerListener = readerListener;
  }

  /**
   * Customer data for each transaction
   *
   * @param additionalData additional information for the transaction
   */
  public void setAdditionalData(HashMap<String, Object> additionalData) {
    // Stored as given and sent with every later payment until replaced.
    this.additionalData = additionalData;
  }

  /**
   * Prepares the card's information
   * @param values values containing card information
   */
  protected final void prepareOperation(Hashtable<String, String> values) {

    // Fills the card from a map with fixed string keys such as "emv_tlv" and "emv_name" that the
    // caller has already extracted, unlike handleIcc, which decodes TLV itself; a missing key
    // passes null to its setter.
    Logger.logDebug(TAG, "prepareOperation() called");
    // Fill tlv
    operation.getCard().setData(values.get("emv_tlv"));
    operation.getCard().setCardHolderName(values.get("emv_name"));
    operation.getCard().setCardMonth(values.get("emv_month"));
    operation.getCard().setCardYear(values.get("emv_year"));
    operation.getCard().setCardNumber(values.get("emv_card_number"));

    // Fill emv info
    operation.getCard().setEmvFlag(values.get("emv_flag"));
    operation.getCard().setMsrFlag(values.get("msr_flag"));
    operation.getCard().setMsr1(values.get("emv_track1"));
    operation.getCard().setMsr2(values.get("emv_track2"));
    operation.getCard().setMsr3(values.get("emv_track3"));

    operation.getCard().setAffiliation(affiliation);
    // Base amount only; the tip is added in getFinalAmount.
    operation.setAmount(String.valueOf(amount));
    operation.setReference(reference);
  }

  /**
   * Displays popup for the security code (cvv) for amex cards
   */
  protected void setAmexCvvPopUp() {
    Logger.logDebug(TAG, "setAmexCvvPopUp() called");
    addToStackTrace("setAmexCvvPopUp");
    // Casts the context to AppCompatActivity to inflate the layout; a context that isn't one
    // throws ClassCastException here.
    LayoutInflater inflater = ((AppCompatActivity)context).getLayoutInflater();
    View container = inflater.inflate(R.layout.view_amex_pop_up, null);

    final EditText txtCv = container.findViewById(R.id.txt_cv);
    txtCv.getBackground().setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
    txtCv.setTextColor(context.getResources().getColor(android.R.color.black));

    // The dialog is not cancelable, so back presses and outside taps don't dismiss it; the user
    // must accept or cancel.
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setMessage(WRITE_CVV())
        .setView(container)
        .setCancelable(false)
        .setPositiveButton(ACCEPT(), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Records the CVV authorization time that getTransactionTimeSpent subtracts from.
            setCIVAuthTime();
            try {

              dialog.dismiss();

              if (txtCv != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtCv.getWindowToken(), 0);
              }

              // The PIN slot gets an encrypted fixed placeholder and the CVV slot the encrypted
              // typed digits; only the CVV is put on the card here.
              encryptedPin = Utilities.encrypt(_00000().getBytes(), isInDebugMode);
              encryptedCvv = Utilities.encrypt(txtCv.getText().toString().getBytes(), isInDebugMode);

              operation.getCard().setCardSecurityCode(encryptedCvv);
              // validateMonths runs 1400 ms later through a Handler bound to the looper of the
              // thread running the click, which for dialog clicks is the main thread.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  validateMonths();
                }
              }, 1400);
            } catch (Exception ex) {
              // An exception before the post is only logged, leaving the payment with no further
              // step and no listener call.
              Logger.logError(ex);
            }
          }
        }).setNegativeButton(CANCEL(), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (txtCv != null) {
              InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(txtCv.getWindowToken(), 0);
            }
            // Cancel only notifies the listener with ON_TRANSACTION_CANCELED; nothing is sent to
            // the server here.
            paymentListener.onUpdateMessage(ON_TRANSACTION_CANCELED);
            dialog.dismiss();
          }
        });


    // Marking the CVV request and its time switches getTransactionTimeSpent to the formula that
    // leaves out time spent typing the CVV.
    cvvRequested = true;
    setCIVRequestTime();


    // Dialog buttons exist only once the dialog is shown, so getButton has to follow show().
    AlertDialog alertDialog = builder.show();

    final Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // Accept stays disabled until the watcher sees exactly four characters; three or five keep it
    // off.
    btnPositive.setEnabled(false);

    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (txtCv.length() == 4) {
          btnPositive.setEnabled(true);
        } else {
          btnPositive.setEnabled(false);
        }
      }
    };

    txtCv.addTextChangedListener(textWatcher);
  }

  /**
   * Validates if the payment can have MSI
   */
  protected void validateMonths() {
    Logger.logDebug(TAG, "validateMonths() called");
    addToStackTrace("validateMonths");
    // Whether installments are possible comes from stored payment preferences; when they are not,
    // the payment goes out at once.
    if (PaymentPreferences.getInstance(context).isMSIPossible()) {
      if (!cancelOperation) {
        // The server is asked for options with the first six card digits and the final amount as a
        // string, so the card number needs at least six characters.
        PaymentService.validateMonths(context, new OnMonthsListener() {
          @Override
          public void onSuccess(ArrayList<PaymentMonth> months) {
            Logger.logDebug(TAG, "OnMonthsListener.onSuccess() called with: months = [" + months + "]");
            // Each option's raw value is set to the final amount with tip before the host sees it.
            if (months.size() > 0) {
              for (int index = 0; index < months.size(); index++) {
                months.get(index).setRaw(getFinalAmount());
              }

              requestMonths(months);
            } else {
              // An empty option list means no choice is needed; this timestamp ends the pre-send
              // interval of the time metric.
              timeAtMSIRequest = System.currentTimeMillis();
              sendPayment(paymentListener);
            }
          }

          @Override
          public void onError(SrPagoDefinitions.Error errorCode) {
            Logger.logDebug(TAG, "OnMonthsListener.onError() called with: error = [" + errorCode + "]");
            NewRelicReport.addToStackTrace("OnMonthsListener.onError");
            // Both error paths record status and error text, send the report, then pass the error
            // to the listener without a null check.
            newRelicReport.put(NewRelicReport.STATUS, errorCode.name());
            newRelicReport.put(NewRelicReport.PAYMENT_ERROR, errorCode.toString());
            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
            paymentListener.onPaymentError(errorCode, errorCode.name());
          }

          @Override
          public void onError(String code, SrPagoDefinitions.Error errorCode) {
            Logger.logDebug(TAG, "OnMonthsListener.onError() called with: error = [" + code + "], errorCode = [" + errorCode + "]");
            NewRelicReport.addToStackTrace("OnMonthsListener.onError");
            newRelicReport.put(NewRelicReport.STATUS, errorCode.name());
            newRelicReport.put(NewRelicReport.PAYMENT_ERROR, code);
            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
            paymentListener.onPaymentError(errorCode, code);
          }
        }, operation.getCard().getCardNumber().substring(0, 6), String.valueOf(getFinalAmount()));
      } else {
        // Cancellation set before the request: the interruption is reported only when a listener
        // exists.
        if (paymentListener != null) {
          newRelicReport.put(NewRelicReport.STATUS, NewRelicReport.TRANSACTION_INTERRUPTED);
          newRelicReport.put(NewRelicReport.PAYMENT_ERROR, context.getString(R.string.transaction_interrupted));
          NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
          paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
        }
      }
    }else{
      timeAtMSIRequest = System.currentTimeMillis();
      sendPayment(paymentListener);
    }
  }

  /**
   * A list of available months to procees a purchase
   * @param availableMonths a list of PaymentMonth
   */
  private void requestMonths(ArrayList<PaymentMonth> availableMonths) {
    Logger.logDebug(TAG, "requestMonths() called with: availableMonths = " + availableMonths);
    addToStackTrace("requestMonths:" + availableMonths);
    // The list is kept so onMonthsSelected can look up the chosen option's commission.
    this.availableMonths = availableMonths;
    // The host gets the status message first, then the list; it must answer with onMonthsSelected
    // for the payment to continue.
    paymentListener.onUpdateMessage(ON_REQUEST_MONTHS);
    paymentListener.onPaymentSelectMonths(availableMonths);

    // Stamped after notifying the host, so the time spent choosing falls between this and
    // timeAtSendPayment and is left out of the time metric.
    timeAtMSIRequest = System.currentTimeMillis();
  }

  /**
   * Receives the selected MSI and sends the payment
   * @param months number of months selected
   */
  public void onMonthsSelected(int months) {
    Logger.logDebug(TAG, "onMonthsSelected() called with: months = [" + months + "]");
    addToStackTrace("onMonthsSelected: " + months);
    // The stored choice is what sendPayment sends, even when it matches none of the offered
    // options.
    this.months = months;
    final String cardType = this.operation.getCard().getType();
    newRelicReport.put(NewRelicReport.MSI, months);
    newRelicReport.put(NewRelicReport.CARD_TYPE, cardType);

    // Needs the list set by requestMonths; it is cleared after the lookup, so a second call
    // without new options finds it null.
    if (availableMonths.size() > 0) {
      for (int index = 0; index < availableMonths.size(); index++) {
        PaymentMonth month = availableMonths.get(index);
        // The first option with this count supplies the commission; if none matches, no commission
        // is added to the report.
        if (month.getMonths() == months) {
          newRelicReport.put(NewRelicReport.COMMISSION, (float) month.getCommission());
          break;
        }
      }
      availableMonths = null;
    }
    sendPayment(paymentListener);
  }

  /**
   *
   * Returns the number of MSI
   */
  public final int getMonths(){
    return months;
  }

  // endregion

  // region Private Methods

  /**
   * Sends the payment to the server
   */
  protected void sendPayment(final PaymentListener paymentListener) {
    Logger.logDebug(TAG, "sendPayment() called with: paymentListener = [" + paymentListener + "]");
    addToStackTrace("sendPayment");
    // The send time is stamped even when the operation was cancelled.
    timeAtSendPayment = System.currentTimeMillis();
    if (!cancelOperation) {
      // Cleared before each request and set again only by the error callback.
      paymentServerErrorEncountered = false;
      // The request carries the final amount and tip as strings, the reference, the card, the
      // months as a string, the PIN flag, the currency and the additional data.
      PaymentService.makePayment(context, new WebServiceListener<SrPagoTransaction>() {
        @Override
        public void onSuccess(int code, SPResponse<SrPagoTransaction> response, int webService) {
          Logger.logDebug(TAG, "SrPagoTransaction.onSuccess() called with: code = [" + code + "], response = [" + response + "], webService = [" + webService + "]");
          // Only the first response item is kept, in the static field later read by the document
          // and signature steps.
          srPagoTransaction = response.getItems().get(0);
          if (reverseOperation) {
            // A reader still waiting for an online result is told the payment was declined before
            // the refund is requested.
            if (isWaitingForOnlineResult) {
              setOnlineProcessResult(false, srPagoTransaction);
            }
            reverseOperation(srPagoTransaction.getTransactionId());
          } else {
            // On the approved path a reader awaiting an online result gets the approval; otherwise
            // a swiped card goes to document validation, and a chip card with no pending online
            // result gets no further step here.
            isReading = false;
            if (isWaitingForOnlineResult) {
              setOnlineProcessResult(true, srPagoTransaction);
            } else if (operation.getCard().getMsrFlag().equals(Definitions.TRUE())) {
              validatePaymentDocuments();
            }
          }
        }

        @Override
        public void onError(int code, final SPResponse response, int webService) {
          Logger.logDebug(TAG, "SrPagoTransaction.onError() called with: code = [" + code + "], response = [" + response + "], webService = [" + webService + "]");
          NewRelicReport.addToStackTrace("SrPagoTransaction.onError: " + code);
          paymentServerErrorEncountered = true;
          isReading = false;
          if (isWaitingForOnlineResult) {
            // A reader waiting for an online result gets a decline with no transaction.
            setOnlineProcessResult(false, null);
          }
          // Status falls back to "ERROR " plus the code when the response carries no error; code
          // 500, for example, gives "ERROR 500".
          newRelicReport.put(NewRelicReport.STATUS, response.getError() != null ? response.getError().toString() : "ERROR " + code);
          newRelicReport.put(NewRelicReport.PAYMENT_ERROR, response.getMessage());
          NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);

          // The error reaches the listener one second later through a Handler on the callback
          // thread's looper, using the captured response for both error and message.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              paymentListener.onPaymentError(response.getError(), response.getMessage());
            }
          }, 1000);
        }
      }, String.valueOf(getFinalAmount()), String.valueOf(tip), reference, operation.getCard(), String.valueOf(months), pinTransaction, currencyChars, additionalData);
    } else {
      if (paymentListener != null) {
        newRelicReport.put(NewRelicReport.STATUS, NewRelicReport.TRANSACTION_INTERRUPTED);
        newRelicReport.put(NewRelicReport.PAYMENT_ERROR, context.getString(R.string.transaction_interrupted));
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
        paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
      }
    }
  }

  /**
   * Validates the documents of the generated transaction
   */
  protected void validatePaymentDocuments() {
    Logger.logDebug(TAG, "validatePaymentDocuments() called");
    addToStackTrace("validatePaymentDocuments");
    // Cleared first, so a failed validation leaves it null and the signature listener starts a new
    // list.
    documents = null;
    // The token of the last successful payment identifies the transaction whose documents are
    // validated.
    PaymentService.validatePaymentDocument(context, new PaymentValidateDocumentListener() {
      @Override
      public void onSuccess(List<SPTransactionDocument> validatedDocuments) {
        Logger.logDebug(TAG, "PaymentValidateDocumentListener.onSuccess() called with: documents = [" + validatedDocuments + "]");
        documents = validatedDocuments;
        // A PIN transaction skips the signature screen: the listener is called directly with an
        // empty signature, which still adds a signature document.
        if (!pinTransaction) {
          openSignature();
        } else {
          onSignatureCompleteListener.onSignatureProcessComplete("");
        }
        // Success metrics are sent in all three outcomes, because the payment itself already
        // succeeded.
        sendSuccessMetrics();
      }


      @Override
      public void onError(SrPagoDefinitions.Error errorCode) {
        Logger.logDebug(TAG, "PaymentValidateDocumentListener.onError() called with: error = [" + errorCode + "]");
        // On validation failure the signature screen opens even for PIN transactions.
        openSignature();
        addToStackTrace("SPTransactionDocument.onError: " + errorCode);
        sendSuccessMetrics();
      }

      @Override
      public void onError(String error, SrPagoDefinitions.Error errorCode) {
        Logger.logDebug(TAG, "PaymentValidateDocumentListener.onError() called with: error = [" + error + "], errorCode = [" + errorCode + "]");
        openSignature();
        addToStackTrace("SPTransactionDocument.onError: " + error);
        sendSuccessMetrics();
      }
    }, srPagoTransaction.getToken());
  }

  /**
   * Reverse an operation
   * @param transactionId unique identifier of a transaction
   */
  protected void reverseOperation(String transactionId) {
    Logger.logDebug(TAG, "reverseOperation() called with: transactionId = [" + transactionId + "]");
    addToStackTrace("reverseOperation: " + transactionId);
    // The refund is delegated to the SDK singleton; a failure reaches the payment listener, while
    // success is only logged.
    SrPago.getInstance().makeRefund(context, transactionId, new CancelOperationListener() {
      @Override
      public void onSuccess() {
        Logger.logDebug(TAG, "onSuccess() called");
      }

      @Override
      public void onError(SrPagoDefinitions.Error errorCode) {
        Logger.logDebug(TAG, "onError() called with: error = [" + errorCode + "]");
        NewRelicReport.addToStackTrace("CancelOperationListener.onError: " + errorCode);
        paymentListener.onPaymentError(errorCode, errorCode.name());
      }

      @Override
      public void onError(String error, SrPagoDefinitions.Error errorCode) {
        Logger.logDebug(TAG, "onError() called with: error = [" + error + "], errorCode = [" + errorCode + "]");
        NewRelicReport.addToStackTrace("CancelOperationListener.onError: " + error);
        paymentListener.onPaymentError(errorCode, error);
      }
    });
  }

  /**
   * Opens the signature screen for the transaction
   */
  private void openSignature() {
    Logger.logDebug(TAG, "openSignature() called");
    addToStackTrace("openSignature");
    // With a null context no screen opens and nothing here triggers onSignatureCompleteListener.
    if (context != null) {
      Intent intent = new Intent(context, SignatureActivity.class);
      // Token and external id come from stored keys, not from srPagoTransaction.
      String transToken = Global.getStringKey(context, "transactionToken");
      String transExt = Global.getStringKey(context, "externalTransaction");
      intent.putExtra("SIGNATURE_FOR_PAYMENT", true);
      intent.putExtra("SIGNATURE_TRANSACTION_TOKEN_KEY", transToken);
      intent.putExtra("SIGNATURE_TRANSACTION_EXT_KEY", transExt);

      String amount = String.valueOf(srPagoTransaction.getAmount());
      intent.putExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY", amount);

      // The tip extra is added only when the tip is above zero.
      if (srPagoTransaction.getTip() > 0) {
        String tip = String.valueOf(srPagoTransaction.getTip());
        intent.putExtra("SIGNATURE_TRANSACTION_TIP_KEY", tip);
      }

      // Host-supplied extras are merged last, so they overwrite any keys of the same name set
      // above.
      Bundle bundle = paymentListener.getSignatureViewCustomAttributes();
      if (bundle != null) {
        intent.putExtras(bundle);
      }
      context.startActivity(intent);
    }
  }

  /**
   * Signature preocess completed
   */
  public static OnSignatureCompleteListener onSignatureCompleteListener = new OnSignatureCompleteListener() {
    @Override
    public void onSignatureProcessComplete(String signatureBase64) {
      // Builds a type 5 document holding the Base64 image; being static, this listener uses the
      // static documents, transaction and payment listener, so it reports on whichever transaction
      // set them last.
      Logger.logDebug(TAG, "onSignatureProcessComplete() called");
      SPTransactionDocument signatureDocument = new SPTransactionDocument();
      signatureDocument.setType(5);
      signatureDocument.setDocumentDescription("Digital Signature");
      signatureDocument.setImage(signatureBase64);

      // A null list, left by a failed document validation, is replaced by an empty one;
      // otherwise the signature is appended to this transaction's documents.
      if (documents == null)
        documents = new ArrayList<>();
      documents.add(signatureDocument);

      // Success is reported with the transaction and a documents list that now ends with the
      // signature.
      paymentListener.onPaymentSuccess(srPagoTransaction, documents);
    }
  };

  /**
   * Request the final amount for a transaction
   * @return the sum of the amount with tip
   */
  protected double getFinalAmount() {
    // Amount 10.5 and tip 1.25 give 11.75, formatted as "11.75" and parsed back; 0 and 0 format as
    // ".00", which parses to 0.0.
    double totalAmount = amount + tip;

    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
    // A fixed '.' decimal separator keeps the formatted text parseable by Double.valueOf whatever
    // the device locale; with a comma separator it would throw NumberFormatException.
    otherSymbols.setDecimalSeparator('.');
    otherSymbols.setGroupingSeparator(',');
    // "#.00" always keeps two decimals, rounding in DecimalFormat's default HALF_EVEN mode.
    DecimalFormat df = new DecimalFormat("#.00");
    df.setDecimalFormatSymbols(otherSymbols);

    totalAmount = Double.valueOf(df.format(totalAmount));
    Logger.logDebug(TAG, "getFinalAmount() returned: " + totalAmount);
    return totalAmount;
  }

  /**
   * Gets the server time to send to reader
   *
   * @param format proper time format for reader usage
   */
  protected void requestServerTime(final String format) {
    Logger.logDebug(TAG, "requestServerTime() with: format = [" + format + "]");
    // Server time is requested and forwarded to setServerTime in the reader's format; any failure
    // falls back to the device clock.
    PaymentService.getServerTime(context, new ServerTimeListener() {
      @Override
      public void onSuccess(String time) {
        Logger.logWarning(TAG, "onSuccess");
        // The server value is read with the pattern yyyyMMddHHmmss; Locale.US keeps parsing and
        // output independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
          Date date = formatter.parse(time);
          setServerTime(new SimpleDateFormat(format, Locale.US).format(date));
        } catch (ParseException e) {
          e.printStackTrace();
          // An unparseable server time falls back to the device's current time in the same format.
          setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
        }
      }

      @Override
      public void onError(SrPagoDefinitions.Error errorCode) {
        Logger.logWarning(TAG, "onError");
        // Both error callbacks also use device time, so every callback path ends in one
        // setServerTime call.
        setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
      }

      @Override
      public void onError(String code, SrPagoDefinitions.Error errorCode) {
        Logger.logWarning(TAG, "onError");
        setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
      }
    });
  }

  /**
   * Formats an integer to an string
   *
   * @param number an integer
   * @return a formatted integer
   */
  private String getFormattedNumber(int number) {
    Logger.logDebug(TAG, "getFormattedNumber");
    // Values below 10, negatives included, use the FORMATTED_NUMBER() pattern; 10 and above print
    // as plain digits.
    if (number < 10) {
      return String.format(FORMATTED_NUMBER(), number);
    } else {
      return String.valueOf(number);
    }
  }

  /**
   * Formats a number to a specific year format
   *
   * @param year current year
   * @return formatted string year
   */
  private String getFormattedYear(int year) {
    Logger.logDebug(TAG, "getFormattedYear");
    // Keeps the last two characters, so 123 gives "23"; a single-character value throws
    // StringIndexOutOfBoundsException because the start index is negative.
    return String.valueOf(year).substring(String.valueOf(year).length() - 2);
  }

  /**
   * Updates the application context
   *
   * @param context application base context
   */
  public void setContext(@NonNull Context context) {
    // Replaces the context used by later dialogs, services and reports; the CVV dialog still needs
    // an AppCompatActivity.
    this.context = context;
  }
  // endregion

  // region New Relic Methods

  /**
   * The report map is static and shared by all readers. prepareTransaction empties it, then the
   * transaction adds its keys, and the map is sent as it stands.
   */
  protected static HashMap<String, Object> newRelicReport = new HashMap<>();
  /**
   * These timestamps are set by the setters and payment steps and combined in
   * getTransactionTimeSpent; any never set keep their default 0.
   */
  private long timeAtPaymentStart;
  private long timeAtMSIRequest;
  private long timeAtSendPayment;
  private long timeAtCIVRequest;
  private long timeAtCIVAuth;

  private final void sendSuccessMetrics() {
    Logger.logDebug(TAG, "sendSuccessMetrics() called");
    // The success report carries everything gathered during the transaction plus the status and
    // formatted time.
    newRelicReport.put(NewRelicReport.STATUS, NewRelicReport.SUCCESS);
    newRelicReport.put(NewRelicReport.TRANSACTION_TIME, getTransactionTimeSpent());
    NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
  }

  protected final void sendErrorMetrics(String status, String reason) {
    // Lets subclasses report a failure with their own status and reason into the same shared map.
    Logger.logDebug(TAG, "sendErrorMetrics() called with: error = [" + status + "], message = [" + reason + "]");
    newRelicReport.put(NewRelicReport.STATUS, status);
    newRelicReport.put(NewRelicReport.PAYMENT_ERROR, reason);
    NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
  }

  protected final void setPaymentMetrics(double total, double amount, double tipAmount, String reference, String currency) {
    Logger.logDebug(TAG, "setPaymentMetrics() called with: total = [" + total + "], amount = [" + amount + "], tip = [" + tipAmount + "], reference = [" + reference + "], currency = [" + currency + "]");
    // Amounts are stored as float values.
    newRelicReport.put(NewRelicReport.TOTAL, (float) total);
    newRelicReport.put(NewRelicReport.AMOUNT, (float) amount);
    newRelicReport.put(NewRelicReport.TIP, (float) tipAmount);
    newRelicReport.put(NewRelicReport.REFERENCE, reference);
    newRelicReport.put(NewRelicReport.CURRENCY, currency);

    // Last location from the service started in startReader; both coordinates read "Unavailable"
    // when none is known.
    Location location = LocationUpdateService.getLastLocation();
    if (location != null) {
      newRelicReport.put(NewRelicReport.LATITUDE, String.valueOf(location.getLatitude()));
      newRelicReport.put(NewRelicReport.LONGITUDE, String.valueOf(location.getLongitude()));
    } else {
      newRelicReport.put(NewRelicReport.LATITUDE, "Unavailable");
      newRelicReport.put(NewRelicReport.LONGITUDE, "Unavailable");
    }
  }

  protected final void setReadersMetrics(String batteryPercentage, String firmwareVersion, String hardwareVersion, String isCharging) {
    Logger.logDebug(TAG, "setReadersMetrics() called with: batteryPercentage = [" + batteryPercentage + "], firmwareVersion = [" + firmwareVersion + "], hardwareVersion = [" + hardwareVersion + "], isCharging = [" + isCharging + "]");
    // The reader type name comes from the subclass, which must not return null.
    NewRelicReport.setReadersMetrics(batteryPercentage, firmwareVersion, hardwareVersion, isCharging, getReaderType().name());
  }

  protected final void addToStackTrace(@NonNull String text) {
    // Each step goes both to the report's trace and to the info log.
    NewRelicReport.addToStackTrace(text);
    Logger.logInfo(TAG_INFO, text);
  }

  /**
   * Each subclass names its reader type, which setReadersMetrics passes on by name.
   */
  @NonNull
  protected abstract SrPagoDefinitions.Reader getReaderType();

  protected final void setPaymentStartTime() {
    Logger.logDebug(TAG, "setPaymentStartTime() called");
    // Start of the pre-send interval; nothing in this class calls this, so subclasses must.
    timeAtPaymentStart = System.currentTimeMillis();
  }

  protected final void setCIVRequestTime() {
    Logger.logDebug(TAG, "setCIVRequestTime() called");
    timeAtCIVRequest = System.currentTimeMillis();
  }

  protected final void setCIVAuthTime() {
    Logger.logDebug(TAG, "setCIVAuthTime() called");
    timeAtCIVAuth = System.currentTimeMillis();
  }

  protected final void setPaymentSentTime() {
    Logger.logDebug(TAG, "setPaymentSentTime() called");
    timeAtSendPayment = System.currentTimeMillis();
  }

  private String getTransactionTimeSpent() {
    // Total is time since send plus time before send. Without PIN or CVV: start 0, months request
    // 4000, send 5000, now 7500 gives 2500 + 4000 = 6500 ms, rounded to 7, so "7 seconds".
    long timeSinceSend = System.currentTimeMillis() - timeAtSendPayment;
    long timeBeforeSend;

    if (pinTransaction || cvvRequested) {
      // With PIN or CVV, the wait for CVV entry is cut out: start 0, CVV request 3000, CVV auth
      // 10000, months request 12000 give (12000 - 10000) + (3000 - 0) = 5000 ms before send.
      timeBeforeSend = (timeAtMSIRequest - timeAtCIVAuth) + (timeAtCIVRequest - timeAtPaymentStart);
    } else {
      timeBeforeSend = timeAtMSIRequest - timeAtPaymentStart;
    }

    long result = timeSinceSend + timeBeforeSend;

    // Up to 1000 ms is reported in milliseconds; anything above is rounded to whole seconds.
    if (result <= 1000) {
      return result + " milliseconds";
    }

    long seconds = Math.round(result / 1000.0d);
    if (seconds <= 60) {
      return seconds + " seconds";
    }

    // Larger units use integer division, so 150 seconds gives "2 minutes" and 61 seconds gives "1
    // minutes".
    long minutes = seconds / 60;
    if (minutes <= 60) {
      return minutes + " minutes";
    }

    long hours = minutes / 60;
    if (hours <= 24) {
      return hours + " hours";
    }

    long days = hours / 24;
    if (days <= 7) {
      return days + " days";
    }

    long weeks = days / 7;
    // Anything beyond seven days is reported in whole weeks.
    return weeks + " weeks";
  }
  // endregion
}
