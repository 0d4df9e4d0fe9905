/*
 * Connects a PAX D180 over Bluetooth through EasyLinkSdkManager and reads its information.
 * startReader registers a disconnect listener, then connects on a background thread with a 20000
 * ms timeout. On success the device info is read on that same thread; on failure READER_NOT_FOUND
 * is posted to the reader listener on the UI thread. Device info is gathered by asking for
 * configuration tags, one per info name, and matching each answer back to its name.
 */
package sr.pago.sdk.readers.pax;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.IDeviceStateChangeListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.object.Global;

/**
 * The PAX D180 reader, linked by Bluetooth through EasyLink.
 */
public class PaxD180 extends PaxReader {
    /**
     * Each name's position picks its tag in readDeviceInfo, so reordering this array changes which
     * value each name receives.
     */
    private static final String[] INFO_KEYS = {"batteryLevel", "firmwareVersion", "OSVersion", "AppSOName"};

    public PaxD180(Context context) {
        super(context);
    }

    @Override
    public void startReader(final Context context) {
        super.startReader(context);
        easyLinkSdkManager = EasyLinkSdkManager.getInstance(context);
        // A disconnect reported by EasyLink is routed to onBTDisconnected, which clears
        // isReaderConnected.
        easyLinkSdkManager.registerDisconnectStateListener(new IDeviceStateChangeListener() {
            @Override
            public void onDisconnected() {
                onBTDisconnected();
            }
        });
        // Read on the calling thread, then captured as final by the background task.
        final String address = Global.getStringKey(context, "bluetooth_address");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int result = easyLinkSdkManager.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D180", address), 20000);
                // A connect result of 0 means connected; any other value is reported as not found.
                if (result == 0) {
                    readDeviceInfo();
                } else {
                    // Listener callbacks go to the UI thread; readDeviceInfo, by contrast, calls
                    // handleDeviceInfo from the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (readerListener != null) readerListener.onError(SrPagoDefinitions.Error.READER_NOT_FOUND);
                        }
                    });
                }
            }
        });
    }

    /** Reads the reader's information (tags DF01..DF04) and hands it to handleDeviceInfo. */
    private void readDeviceInfo() {
        List<byte[]> tags = new ArrayList<>();
        for (int i = 0; i < INFO_KEYS.length; i++) tags.add(new byte[]{(byte) 0xDF, (byte) (i + 1)});
        List<TLVDataObject> values = new ArrayList<>();
        easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, tags, values);
        Hashtable<String, String> info = new Hashtable<>();
        // Answers are matched by tag rather than by position, so a missing answer just leaves its
        // name out of info.
        for (TLVDataObject value : values) {
            for (int i = 0; i < INFO_KEYS.length; i++) {
                if (Arrays.equals(value.getTag(), tags.get(i)))
                    info.put(INFO_KEYS[i], new String(value.getValue(), StandardCharsets.US_ASCII));
            }
        }
        handleDeviceInfo(info, getReaderType().name());
    }

    @Override
    protected void onBTDisconnected() {
        super.onBTDisconnected();
        isReaderConnected = false;
    }

    @Override
    public void stopReader() {
        super.stopReader();
        // The manager is only created in startReader, so stopping before starting skips the
        // disconnect.
        if (easyLinkSdkManager != null) easyLinkSdkManager.disconnect();
    }

    @Override
    public void getReaderInfo() {
        super.getReaderInfo();
        // Runs off the calling thread, like the first read after connecting.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                readDeviceInfo();
            }
        });
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.PAX_D180;
    }
}
