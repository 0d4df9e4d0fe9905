/*
 * Simulates a card reader behind a command API whose calls answer with an int status code; the
 * commands that reach the reader return NOT_CONNECTED until connect has matched one of the two
 * known devices by type and identifier. startTransaction blocks its caller until one of three
 * things happens: a card is taken from PresentedCard; sendCancel or disconnect releases the latch;
 * or 60 seconds pass. Only a taken card avoids CANCELED. The card's data then goes into cardData,
 * which lookup reads after the tags the caller stored and before the fixed reader information. The
 * KSN changes only through increaseKSN, and each MAC, PIN block and encryption takes its key from
 * the current KSN by HMAC-SHA256, so equal inputs give equal outputs until the KSN is increased.
 */
package com.tortebex.easylink.core;

import android.content.Context;

import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IDeviceStateChangeListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.listener.IReportStatusListener;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.log.EasyLinkLog;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.ShowPageInfo;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.model.UIRespInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import emvsim.PresentedCard;

/**
 * Stand-in (stubs/) for the EasyLink core: the PAX D180 reader and the link to it. It knows one
 * Bluetooth reader (BLUETOOTH_ADDRESS) and one attached USB reader (USB_PATH); it keeps the data
 * it is given by tag, reports a transaction's progress as JSON, reads the card presented to it
 * (emvsim.PresentedCard), and computes MACs, PIN blocks and encryption with a key it holds under
 * a KSN that increases. Every command it receives is logged in COMMANDS.
 */
public class EasyLinkCore {
    public static final String BLUETOOTH_ADDRESS = "00:0D:18:00:00:03";
    public static final String USB_PATH = "/dev/bus/usb/001/004";
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<>());

    static final int OK = 0, UNKNOWN_DEVICE = 1001, NOT_CONNECTED = 1002, INVALID_PARAM = 1003,
            NO_TRANSACTION = 1004, CANCELED = 2002, FILE_ERROR = 3001, APP_NOT_FOUND = 3002,
            TAG_NOT_FOUND = 5002, PARTIAL_DATA = 5003;

    private static final byte[] BASE_KEY = "D180-STANDIN-KEY".getBytes(StandardCharsets.US_ASCII);
    private static final String TAG = "EasyLinkCore";

    private final List<DeviceInfo> devices = Arrays.asList(
            new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D180", BLUETOOTH_ADDRESS),
            new DeviceInfo(DeviceInfo.CommType.USB, "D180", USB_PATH));
    private final Map<DataModel.DataType, Map<String, byte[]>> stores = new HashMap<>();
    private final Map<String, byte[]> readerInfo = new HashMap<>();
    private final Map<String, byte[]> cardData = new HashMap<>();
    private volatile DeviceInfo connected;
    private volatile DeviceInfo.CommType mode;
    private volatile boolean searching;
    private volatile CountDownLatch cardWait;
    private volatile boolean inTransaction;
    private IDeviceStateChangeListener stateListener;
    private IReportListener reportListener;
    private IReportStatusListener statusListener;
    private BigInteger ksn = new BigInteger("FFFF9876543210E00000", 16);

    public EasyLinkCore(Context context) {
        for (DataModel.DataType type : DataModel.DataType.values()) stores.put(type, new HashMap<>());
        readerInfo.put("DF01", "3".getBytes(StandardCharsets.US_ASCII));
        readerInfo.put("DF02", "D180-FW-1.02".getBytes(StandardCharsets.US_ASCII));
        readerInfo.put("DF03", "Prolin-2.4".getBytes(StandardCharsets.US_ASCII));
        readerInfo.put("DF04", "EasyLinkApp".getBytes(StandardCharsets.US_ASCII));
    }

    private void log(String command) {
        COMMANDS.add(command);
        EasyLinkLog.getInstance().debug(TAG, command);
    }

    /** Searches for readers in range; finds the Bluetooth reader unless stopped first. */
    public int searchDevices(final SearchDeviceListener listener, final long timeoutSeconds) {
        log("searchDevices");
        searching = true;
        new Thread(() -> {
            long end = System.currentTimeMillis() + timeoutSeconds * 1000;
            boolean found = false;
            while (searching && System.currentTimeMillis() < end) {
                if (!found && System.currentTimeMillis() + 100 < end) {
                    listener.discoverOneDevice(devices.get(0));
                    found = true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            searching = false;
            listener.discoverComplete();
        }).start();
        return OK;
    }

    public void stopSearchingDevice() {
        log("stopSearchingDevice");
        searching = false;
    }

    public boolean isConnected() {
        return connected != null;
    }

    public boolean isConnected(DeviceInfo.CommType commType) {
        return connected != null && mode == commType;
    }

    public List<DeviceInfo> getUsbDevice() {
        log("getUsbDevice");
        List<DeviceInfo> usb = new ArrayList<>();
        for (DeviceInfo device : devices) if (device.getCommType() == DeviceInfo.CommType.USB) usb.add(device);
        return usb;
    }

    public DeviceInfo getConnectedDevice() {
        return connected;
    }

    public int connect(DeviceInfo device, int timeoutMilliseconds) {
        log("connect " + device.getIdentifier());
        for (DeviceInfo known : devices) {
            if (known.getCommType() == device.getCommType() && known.getIdentifier().equalsIgnoreCase(device.getIdentifier())) {
                connected = known;
                mode = known.getCommType();
                return OK;
            }
        }
        return UNKNOWN_DEVICE;
    }

    public int disconnect() {
        log("disconnect");
        if (connected == null) return NOT_CONNECTED;
        connected = null;
        if (cardWait != null) cardWait.countDown();
        if (stateListener != null) stateListener.onDisconnected();
        return OK;
    }

    public void registerListener(IDeviceStateChangeListener listener) {
        stateListener = listener;
    }

    public void registerListener(IReportListener listener) {
        reportListener = listener;
    }

    public void registerListener(IReportStatusListener listener) {
        statusListener = listener;
    }

    private void report(String json) {
        if (reportListener != null) reportListener.onReport(json.getBytes(StandardCharsets.UTF_8));
    }

    private void status(String status) {
        if (statusListener != null) statusListener.onReportStatus(status);
    }

    /** Waits for a card (60 s at most, or a cancel) and reads it. */
    public int startTransaction() {
        log("startTransaction");
        if (connected == null) return NOT_CONNECTED;
        cardData.clear();
        inTransaction = true;
        status("STARTED");
        report("{\"prompts\":\"INSERT_SWIPE_CARD\",\"currentStatus\":\"searchMode\"}");
        final CountDownLatch wait = new CountDownLatch(1);
        cardWait = wait;
        PresentedCard card = PresentedCard.take(wait::countDown);
        try {
            if (card == null && wait.await(60, TimeUnit.SECONDS) && inTransaction && connected != null)
                card = PresentedCard.take(null);
        } catch (InterruptedException ignored) {
        }
        PresentedCard.stopWaiting();
        if (card == null) {
            cardData.put("DF8101", new byte[]{0});
            inTransaction = false;
            status("CANCELED");
            return CANCELED;
        }
        boolean swipe = card.method == PresentedCard.Method.SWIPE;
        report("{\"prompts\":\"PROCESSING\",\"currentStatus\":\"readCardStatus\",\"jsonData\":{\"status\":\"" + (swipe ? "3" : "4") + "\"}}");
        cardData.put("DF8101", new byte[]{(byte) (swipe ? 1 : 3)});
        if (swipe) {
            cardData.put("DF818101", card.track1().getBytes(StandardCharsets.US_ASCII));
            cardData.put("DF818102", card.track2().getBytes(StandardCharsets.US_ASCII));
            cardData.put("58", new byte[0]);
        } else {
            if (card.pin) report("{\"prompts\":\"ENTER_PIN\",\"currentStatus\":\"enterPin\",\"jsonData\":{\"pinStatus\":\"INPUT\"}}");
            String amount = hex(stores.get(DataModel.DataType.TRANSACTION_DATA).getOrDefault("9F02", new byte[6]));
            String date = hex(stores.get(DataModel.DataType.TRANSACTION_DATA).getOrDefault("9A", new byte[]{0, 0, 0}));
            cardData.put("E1", bytes(card.iccTlv(Long.parseLong(amount), date)));
        }
        return OK;
    }

    public int startTransaction(IReportListener reporter) {
        registerListener(reporter);
        return startTransaction();
    }

    public int completeTransaction() {
        log("completeTransaction");
        if (!inTransaction) return NO_TRANSACTION;
        inTransaction = false;
        status("COMPLETED");
        return OK;
    }

    public int sendCancel() {
        log("sendCancel");
        if (!inTransaction) return NO_TRANSACTION;
        inTransaction = false;
        CountDownLatch wait = cardWait;
        if (wait != null) wait.countDown();
        return OK;
    }

    /** Keeps the BER-TLV bytes given, tag by tag. */
    public int setData(DataModel.DataType dataType, byte[] data, ByteArrayOutputStream stream) {
        log("setData " + dataType + " " + hex(data));
        if (connected == null) return NOT_CONNECTED;
        try {
            int i = 0;
            while (i < data.length) {
                int tagEnd = tagEnd(data, i);
                int length = data[tagEnd] & 0xFF;
                int valueStart = tagEnd + 1;
                if (length == 0x81) length = data[valueStart++] & 0xFF;
                stores.get(dataType).put(hex(Arrays.copyOfRange(data, i, tagEnd)), Arrays.copyOfRange(data, valueStart, valueStart + length));
                i = valueStart + length;
            }
        } catch (RuntimeException e) {
            return INVALID_PARAM;
        }
        return OK;
    }

    public int setData(DataModel.DataType dataType, List<TLVDataObject> dataList, ByteArrayOutputStream stream) {
        log("setData " + dataType + " " + dataList.size() + " tags");
        if (connected == null) return NOT_CONNECTED;
        for (TLVDataObject tlv : dataList) stores.get(dataType).put(hex(tlv.getTag()), tlv.getValue());
        return OK;
    }

    private byte[] lookup(DataModel.DataType dataType, String tag) {
        byte[] value = stores.get(dataType).get(tag);
        if (value == null) value = cardData.get(tag);
        if (value == null) value = readerInfo.get(tag);
        return value;
    }

    /** Answers each tag in the given bytes as tag, length and value. */
    public int getData(DataModel.DataType dataType, byte[] tag, ByteArrayOutputStream stream) {
        log("getData " + dataType + " " + hex(tag));
        if (connected == null) return NOT_CONNECTED;
        int found = 0, asked = 0;
        for (int i = 0; i < tag.length; asked++) {
            int end = tagEnd(tag, i);
            byte[] one = Arrays.copyOfRange(tag, i, end);
            byte[] value = lookup(dataType, hex(one));
            if (value != null) {
                found++;
                stream.write(one, 0, one.length);
                if (value.length > 0x7F) stream.write(0x81);
                stream.write(value.length);
                stream.write(value, 0, value.length);
            }
            i = end;
        }
        return found == 0 ? TAG_NOT_FOUND : found < asked ? PARTIAL_DATA : OK;
    }

    public int getData(DataModel.DataType dataType, List<byte[]> tagList, List<TLVDataObject> tlvList) {
        log("getData " + dataType + " " + tagList.size() + " tags");
        if (connected == null) return NOT_CONNECTED;
        for (byte[] tag : tagList) {
            byte[] value = lookup(dataType, hex(tag));
            if (value != null) tlvList.add(new TLVDataObject(tag, value));
        }
        return tlvList.isEmpty() ? TAG_NOT_FOUND : tlvList.size() < tagList.size() ? PARTIAL_DATA : OK;
    }

    private byte[] sessionKey(int length) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(BASE_KEY, "HmacSHA256"));
        return Arrays.copyOf(hmac.doFinal(ksn.toByteArray()), length);
    }

    public int calcMAC(byte[] mac, ByteArrayOutputStream stream) {
        log("calcMAC");
        if (connected == null) return NOT_CONNECTED;
        if (mac == null || mac.length == 0) return INVALID_PARAM;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(sessionKey(16), "HmacSHA256"));
            stream.write(hmac.doFinal(mac), 0, 8);
            return OK;
        } catch (Exception e) {
            return INVALID_PARAM;
        }
    }

    /** ISO 9564 format 0 PIN block of the PIN the customer types (1234), encrypted; the KSN goes to respStream. */
    public int getPinBlock(String panText, ByteArrayOutputStream pinStream, ByteArrayOutputStream respStream) {
        log("getPinBlock");
        if (connected == null) return NOT_CONNECTED;
        if (panText == null || panText.length() < 13) return INVALID_PARAM;
        try {
            byte[] pin = bytes("041234FFFFFFFFFF");
            byte[] pan = bytes("0000" + panText.substring(panText.length() - 13, panText.length() - 1));
            for (int i = 0; i < 8; i++) pin[i] ^= pan[i];
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey(24), "DESede"));
            pinStream.write(cipher.doFinal(pin));
            respStream.write(bytes(ksn.toString(16).toUpperCase()));
            return OK;
        } catch (Exception e) {
            return INVALID_PARAM;
        }
    }

    public int encryptData(byte[] encryTxt, ByteArrayOutputStream respStream) {
        log("encryptData");
        if (connected == null) return NOT_CONNECTED;
        if (encryTxt == null || encryTxt.length == 0) return INVALID_PARAM;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey(16), "AES"), new IvParameterSpec(new byte[16]));
            respStream.write(cipher.doFinal(encryTxt));
            return OK;
        } catch (Exception e) {
            return INVALID_PARAM;
        }
    }

    public int increaseKSN(byte needIncrease) {
        log("increaseKSN");
        if (connected == null) return NOT_CONNECTED;
        if (needIncrease != 0) ksn = ksn.add(BigInteger.ONE);
        return OK;
    }

    /** Shows the page; the customer accepts it, answering the first widget with its text. */
    public int showPage(String template, int showPageTimeoutSeconds, List<ShowPageInfo> showPageInfoList) {
        return showPage(template, showPageTimeoutSeconds, showPageInfoList, new UIRespInfo());
    }

    public int showPage(String template, int showPageTimeoutSeconds, List<ShowPageInfo> showPageInfoList, UIRespInfo uiRespInfo) {
        log("showPage " + template);
        if (connected == null) return NOT_CONNECTED;
        if (template == null || template.isEmpty() || showPageTimeoutSeconds <= 0) return INVALID_PARAM;
        if (!showPageInfoList.isEmpty()) {
            uiRespInfo.setWidgetName(showPageInfoList.get(0).getWidgetName());
            uiRespInfo.setValue(showPageInfoList.get(0).getText());
        }
        return OK;
    }

    public int fileDownLoad(String url, String token, FileDownloadListener listener) {
        return fileDownLoad(url, listener);
    }

    /** Sends the file at the path to the reader in 1 KiB chunks. */
    public int fileDownLoad(String url, FileDownloadListener listener) {
        log("fileDownLoad " + url);
        if (connected == null) return NOT_CONNECTED;
        File file = new File(url);
        if (!file.isFile()) return FILE_ERROR;
        try (FileInputStream in = new FileInputStream(file)) {
            int total = (int) file.length(), sent = 0, read;
            byte[] chunk = new byte[1024];
            while ((read = in.read(chunk)) > 0) {
                if (listener.cancelDownload()) return CANCELED;
                sent += read;
                listener.onDownloadProgress(sent, total);
            }
            return OK;
        } catch (IOException e) {
            return FILE_ERROR;
        }
    }

    /** The reader's one installed app, "echo", answers its input. */
    public int runThirdPartyApp(String action, String inputData, int timeoutSeconds, ByteArrayOutputStream outputData) {
        log("runThirdPartyApp " + action);
        if (connected == null) return NOT_CONNECTED;
        if (!"echo".equals(action)) return APP_NOT_FOUND;
        byte[] answer = inputData.getBytes(StandardCharsets.UTF_8);
        outputData.write(answer, 0, answer.length);
        return OK;
    }

    public int switchCommMode(DataModel.ProtocolType commMode) {
        log("switchCommMode " + commMode);
        if (connected == null) return NOT_CONNECTED;
        mode = DeviceInfo.CommType.valueOf(commMode.name());
        return OK;
    }

    private static int tagEnd(byte[] data, int start) {
        int i = start + 1;
        if ((data[start] & 0x1F) == 0x1F) {
            while ((data[i] & 0x80) != 0) i++;
            i++;
        }
        return i;
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
