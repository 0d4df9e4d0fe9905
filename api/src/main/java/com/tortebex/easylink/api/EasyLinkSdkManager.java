/*
 * Provides one process-wide entry point that passes each device operation to a single EasyLinkCore
 * built from the application context. Callers get it through getInstance, then search for or list
 * devices, connect, run transaction, data, crypto and page-display calls, and disconnect. Results
 * come back as int codes or are written into streams and lists that the caller supplies. Methods
 * marked synchronized lock on the one manager, so no two of them overlap; search, cancel and state
 * queries skip that lock and can run while a synchronized call is in progress.
 */
package com.tortebex.easylink.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tortebex.easylink.core.EasyLinkCore;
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
import java.util.List;

public class EasyLinkSdkManager {

    private Context appContext;
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed manager
     * once initInstance has published it.
     */
    private static volatile EasyLinkSdkManager instance;
    /**
     * Created once in the constructor and never replaced, so every public call reaches the same
     * core and its connection state.
     */
    private EasyLinkCore core;

    private EasyLinkSdkManager(Context context) {
        appContext = context;
        core = new EasyLinkCore(appContext);
    }

    /**
     * Double-checked locking: the unlocked check keeps the common path lock-free, and initInstance
     * checks again under the class lock. The context only matters on the first call, and any later
     * context is ignored.
     */
    public static EasyLinkSdkManager getInstance(Context context) {
        if (instance == null) {
            initInstance(context);
        }
        return instance;
    }

    private static synchronized void initInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the long-lived singleton holds no reference to
            // a shorter-lived context, such as an Activity, passed in by the caller.
            instance = new EasyLinkSdkManager(context.getApplicationContext());
        }
    }

    public int searchDevices(SearchDeviceListener listener, long timeoutSeconds) {
        return core.searchDevices(listener, timeoutSeconds);
    }

    public void stopSearchingDevice() {
        core.stopSearchingDevice();
    }

    public boolean isConnected() {
        return core.isConnected();
    }

    public boolean isConnected(DeviceInfo.CommType commType) {
        return core.isConnected(commType);
    }

    @SuppressLint("NewApi")
    public List<DeviceInfo> getUsbDevice() {
        return core.getUsbDevice();
    }

    public DeviceInfo getConnectedDevice() {
        return core.getConnectedDevice();
    }

    /**
     * Synchronized, so a disconnect waits until any running synchronized operation, such as a
     * transaction or data exchange, has returned.
     */
    public synchronized int disconnect() {
        return core.disconnect();
    }

    public void registerDisconnectStateListener(IDeviceStateChangeListener listener) {
        core.registerListener(listener);
    }

    /**
     * The three register methods all hand the listener to core.registerListener, and the overload
     * is picked by the listener's type.
     */
    public void registerReportListener(IReportListener listener) {
        core.registerListener(listener);

    }

    public void registerReportStatusListener(IReportStatusListener listener) {
        core.registerListener(listener);
    }

    public synchronized int startTransaction() {
        return core.startTransaction();
    }

    @Deprecated
    public synchronized int startTransaction(IReportListener reporter) {
        return core.startTransaction(reporter);
    }

    public synchronized int completeTransaction() {
        return core.completeTransaction();
    }

    /**
     * Left unsynchronized so a cancel can reach the core while another thread is blocked inside a
     * synchronized call such as startTransaction.
     */
    public int sendCancel() {
        return core.sendCancel();
    }

    public synchronized int connect(DeviceInfo device) {
        // Uses a default connect timeout of 20000 milliseconds, which is 20 seconds.
        return core.connect(device, 20000);
    }

    public synchronized int connect(DeviceInfo device, int timeoutMilliseconds) {
        return core.connect(device, timeoutMilliseconds);
    }

    public synchronized int setData(DataModel.DataType dataType, byte[] data, ByteArrayOutputStream stream) {
        return core.setData(dataType, data, stream);
    }

    public synchronized int setData(DataModel.DataType dataType, List<TLVDataObject> dataList, ByteArrayOutputStream stream) {
        return core.setData(dataType, dataList, stream);
    }

    public synchronized int getData(DataModel.DataType dataType, byte[] tag, ByteArrayOutputStream stream) {
        return core.getData(dataType, tag, stream);
    }

    public synchronized int getData(DataModel.DataType dataType, List<byte[]> tagList, List<TLVDataObject> tlvList) {
        return core.getData(dataType, tagList, tlvList);
    }

    public synchronized int calcMAC(byte[] mac, ByteArrayOutputStream stream) {
        return core.calcMAC(mac, stream);
    }

    public synchronized int getPinBlock(String panText, ByteArrayOutputStream pinStream, ByteArrayOutputStream respStream) {
        return core.getPinBlock(panText, pinStream, respStream);
    }

    public synchronized int encryptData(byte[] encryTxt, ByteArrayOutputStream respStream) {
        return core.encryptData(encryTxt, respStream);
    }

    public synchronized int increaseKSN(byte needIncrease) {
        return core.increaseKSN(needIncrease);
    }

    public synchronized int showPage(String template, int showPageTimeoutSeconds, List<ShowPageInfo> showPageInfoList) {
        return core.showPage(template, showPageTimeoutSeconds, showPageInfoList);
    }

    public synchronized int showPage(String template, int showPageTimeoutSeconds, List<ShowPageInfo> showPageInfoList, UIRespInfo uiRespInfo) {
        return core.showPage(template, showPageTimeoutSeconds, showPageInfoList, uiRespInfo);
    }

    @Deprecated
    public synchronized int fileDownLoad(String url, String token, FileDownloadListener listener) {
        return core.fileDownLoad(url, token, listener);
    }

    public synchronized int fileDownLoad(String url, FileDownloadListener listener) {
        return core.fileDownLoad(url, listener);
    }

    public synchronized int runThirdPartyApp(String action, String inputData, int timeoutSeconds, ByteArrayOutputStream outputData) {
        return core.runThirdPartyApp(action, inputData, timeoutSeconds, outputData);
    }

    public synchronized int switchCommMode(DataModel.ProtocolType commMode) {
        return core.switchCommMode(commMode);
    }

    /**
     * Returns a fixed constant written in the code, not a value read from build metadata.
     */
    public String getVersionName() {
        return "EasyLinkSdk_V2.00.00_20190107";
    }

    public int getVersionCode() {
        return 30;
    }

    public void setDebugMode(boolean logAble) {
        // The flag goes to the shared EasyLinkLog instance, so it changes logging for every user
        // of that logger, not just this manager.
        EasyLinkLog.getInstance().setDebugMode(logAble);
    }
}
