package sr.pago.sdk.insights;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.LocaleUtils;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.NetUtils;
import sr.pago.sdk.utils.Utilities;

/**
 * This class collects events that occur during the usage of the sdk and sends them to New Relic
 * It collects basic and device information for every event
 * The events are:
 * Login
 * Transactions
 * Exceptions
 */
public final class NewRelicReport {
    private static final String TIMESTAMP = "timestamp";
    private static final String CUSTOM_EVENT = "eventType";
    private static final String APP_NAME = "appName";
    private static final String OS_NAME = "osName";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK_BUILD = "sdkBuild";
    private static final String APP_BUILD = "appBuild";
    private static final String APP_VERSION = "appVersion";
    private static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_SERIAL = "serialNumber";
    private static final String DEVICE_ID = "deviceID";
    private static final String CONNECTION_TYPE = "connectionType";

    //Location
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    // Reader Data
    private static final String READER_TYPE = "readerType";
    private static final String READER_BATTERY = "readerBatteryPercentage";
    private static final String READER_FIRMWARE = "readerFirmware";
    private static final String READER_HARDWARE = "readerHardware";
    private static final String READER_OS_VERSION = "readerOsVersion";
    private static final String READER_APP_OS_NAME = "readerAppOsName";
    private static final String READER_IS_CHARGING = "readerIsCharging";

    // Payment key-value
    public static final String AMOUNT = "amount";
    public static final String TIP = "tip";
    public static final String TOTAL = "total";
    public static final String MSI = "msi";
    public static final String COMMISSION = "commission";
    public static final String REFERENCE = "reference";
    public static final String CURRENCY = "currency";
    public static final String CARD_TYPE = "cardType";
    public static final String STATUS = "status";
    public static final String USER_EMAIL = "user";
    public static final String APP_TOKEN = "productToken";
    public static final String PAYMENT_ERROR = "makePaymentFailReason";
    public static final String TRANSACTION_TIME = "transactionTime";
    public static final String COMPLETE_TRANSATION_RESULT = "completeTransaction";

    //Login Error
    public static final String LOGIN_ERROR = "loginFailReason";

    private static final String STACK_TRACE = "stackTrace";
    private static StringBuilder stackTrace = new StringBuilder();

    private static HashMap<String, String> basicData = new HashMap<>();
    private static HashMap<String, String> readerData = new HashMap<>();
    /**
     * Possible card check results
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String NO_CARD_DETECTED = "NO_CARD_DETECTED";
    public static final String CARD_WITH_CHIP = "CARD_WITH_CHIP";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String MSR_NOT_ALLOWED = "MSR_NOT_ALLOWED";
    public static final String INVALID_CARD = "INVALID_CARD";
    public static final String TRANSACTION_INTERRUPTED = "TRANSACTION_INTERRUPTED";
    public static final String AMOUNT_LESS_THAN_MINIMUM = "AMOUNT_LESS_THAN_MINIMUM";

    public enum EventType {
        Exceptions,
        Transactions,
        Login
    }

    /**
     * Enqueues the report to be sent once there is a connection
     *
     * @return the id of the enqueued work, null if the report is empty
     */
    public static UUID sendRestReport(@NonNull Context context, @NonNull EventType eventType, @NonNull HashMap<String, Object> report) {
        // An empty map is neither sent nor queued, returns null, and leaves the accumulated stack
        // trace in place for the next report.
        if (!report.isEmpty()) {
            /*
             * Basic Data
             */
            report.put(TIMESTAMP, LocaleUtils.getCurrentTimeStamp());
            // These fixed fields are written after the caller's values, so they replace any caller
            // entry under the same key.
            report.put(DEVICE_SERIAL, Utilities.getDeviceSerial(context));
            report.put(DEVICE_ID, Utilities.getAndroidId(context));
            String customEvent = getNewRelicEnvironment(context, eventType);
            report.put(CUSTOM_EVENT, customEvent);
            String netType = NetUtils.getNetConnType(context);
            report.put(CONNECTION_TYPE, netType);

            // Login events carry neither the breadcrumb trace nor reader metrics, but the trace is
            // still discarded below once they are queued.
            if (!(eventType == EventType.Login)) {
                // Exceptions
                report.put(STACK_TRACE, stackTrace.append('\n').toString());
                // Reader metrics stay from earlier setter calls until overwritten, so every later
                // non-login event repeats the last known reader state.
                report.putAll(readerData);
            }

            // Device and app data are collected once and cached for the life of the process. The
            // user e-mail is therefore the one found at the first report.
            if (basicData.isEmpty())
                collectBasicData(context);

            // Added last, so these keys override caller entries with the same name, for example
            // "user".
            report.putAll(basicData);

            // Values must be types that Data accepts (primitives, strings and their arrays).
            // build() rejects other types and payloads over Data's size limit.
            Data data = new Data.Builder().putAll(report).build();

            // Valid internet connection
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NewRelicReporter.class)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build();
            // The worker runs only while a network connection is available. The returned id is the
            // worker's getId(), which appears in its log lines.
            WorkManager.getInstance().enqueue(workRequest);

            //Clear Variables
            stackTrace = new StringBuilder();
            // Data.Builder already copied the entries, so clearing the caller's map does not empty
            // the queued input. Callers should not reuse the map afterwards.
            report.clear();
            return workRequest.getId();
        }
        return null;
    }

    /**
     * Stores the reader metrics that are added to every non-login event
     *
     * @param batteryPercentage reader battery
     * @param firmwareVersion   reader firmware version
     * @param hardwareVersion   reader hardware version
     * @param isCharging        reader is charging
     * @param readerType        reader who is sending the event
     */
    public static void setReadersMetrics(String batteryPercentage, String firmwareVersion,
                                         String hardwareVersion, String isCharging, String readerType) {
        // This setter and setPaxMetrics share type, firmware and battery keys. Keys unique to one,
        // such as hardware or OS version, survive a switch to the other.
        readerData.put(READER_TYPE, readerType);
        readerData.put(READER_FIRMWARE, firmwareVersion);
        readerData.put(READER_HARDWARE, hardwareVersion);
        readerData.put(READER_BATTERY, batteryPercentage);
        readerData.put(READER_IS_CHARGING, isCharging);
    }

    public static void setPaxMetrics(String batteryPercentage, String firmwareVersion, String osVersion,
                                     String appSoName, String readerType) {
        readerData.put(READER_TYPE, readerType);
        readerData.put(READER_FIRMWARE, firmwareVersion);
        readerData.put(READER_OS_VERSION, osVersion);
        readerData.put(READER_BATTERY, batteryPercentage);
        readerData.put(READER_APP_OS_NAME, appSoName);
    }

    /**
     * Collects the device and app data added to every event
     *
     * @param context the application context
     */
    private static void collectBasicData(@NonNull Context context) {
        basicData.put(OS_NAME, "Android");
        basicData.put(OS_VERSION, Build.VERSION.RELEASE);
        basicData.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
        basicData.put(DEVICE_MODEL, Build.MODEL);
        basicData.put(SDK_BUILD, String.valueOf(2));
        basicData.put(APP_NAME, context.getPackageName());
        basicData.put(USER_EMAIL, getUserEmail(context));

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            basicData.put(APP_VERSION, pInfo.versionName);
            basicData.put(APP_BUILD, String.valueOf(pInfo.versionCode));
        } catch (Exception ignored) {
            // If the package lookup fails, both fields are still present so the event schema stays
            // the same.
            basicData.put(APP_VERSION, "Unknown");
            basicData.put(APP_BUILD, "Unknown");
        }
    }

    /**
     * Breadcrumbs build up across calls until the next non-empty report is queued. Each one starts
     * on a new line with an arrow.
     */
    public static void addToStackTrace(@NonNull String log) {
        stackTrace.append("\n -> ").append(log);
    }

    /**
     * Generates a REST report to NewRelic
     *
     * @param exception the caught exception to report
     */
    public static UUID sendCaughtException(@NonNull Context context, Throwable exception) {
        HashMap<String, Object> exceptionReport = new HashMap<>();
        // Only toString() of the exception is sent, meaning its class and message. exception must
        // not be null.
        exceptionReport.put("exception", exception.toString());
        return NewRelicReport.sendRestReport(context, EventType.Exceptions, exceptionReport);
    }

    /**
     * @param context application context
     * @return the e-mail of the logged operator or admin, "UNKNOWN" if there is none
     */
    private static String getUserEmail(@NonNull Context context) {
        String userEmail = "UNKNOWN";
        try {
            // Boolean.parseBoolean returns false for null or any text other than "true", so a
            // missing flag falls back to the admin e-mail.
            boolean isOperator = Boolean.parseBoolean(Global.getStringKey(context, Definitions.SP_KEY_IS_OPERATOR()));
            if (isOperator)
                userEmail = Global.getStringKey(context, Definitions.KEY_EMAIL_OPERATOR());
            else
                userEmail = Global.getStringKey(context, Definitions.KEY_EMAIL_ADMIN());

            // An empty or null stored e-mail is reported as "UNKNOWN", the same as a failed
            // lookup.
            if ((userEmail == null) || userEmail.isEmpty())
                userEmail = "UNKNOWN";
        } catch (Exception ignored) {
        }

        return userEmail;
    }

    /**
     * Gets the manifest's metadata from the application context
     *
     * @param context application context
     * @return the Bundle containing all the metadata, null in case of an error
     */
    public static Bundle getAppMetaData(@NonNull Context context) {
        try {
            // metaData is null when the manifest declares no meta-data, which callers treat like
            // an error.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Logger.logError(e);
            return null;
        }
    }

    /**
     * Defines the name of the event on New Relic.
     * Events keep their name in release mode; otherwise the "Sandbox" suffix is added.
     */
    private static String getNewRelicEnvironment(@NonNull Context context, @NonNull EventType customEventName) {
        String eventName = customEventName.name();
        Bundle bundle = getAppMetaData(context);
        if (bundle != null) {
            boolean releaseMode = bundle.getBoolean("sr_pago_release_mode", false);
            // The flag must be present and true; a missing bundle or key counts as sandbox. For
            // example, Transactions becomes "TransactionsSandbox".
            if (releaseMode) {
                // Release mode
                return eventName;
            }
        }
        // Sandbox
        return eventName + "Sandbox";
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        //This doesn't need to be sent to newRelic
        Throwable cause = tr;
        // If any throwable in the cause chain is a host lookup failure, an empty string is
        // returned instead of the full trace.
        while (cause != null) {
            if (cause instanceof UnknownHostException) {
                return "";
            }
            cause = cause.getCause();
        }

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
