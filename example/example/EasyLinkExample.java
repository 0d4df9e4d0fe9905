/*
 * Runs the EasyLink manager end to end once, printing each call's result instead of asserting it.
 * The search stops at the first device, which is then connected. An amount is set and read back, a
 * chip transaction runs with its reports printed, then MAC, encryption, a 2048-byte file download
 * and disconnect follow. Last, it prints EasyLinkCore.COMMANDS, the commands the reader received.
 */
package example;

import com.tortebex.easylink.core.EasyLinkCore;
import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import emvsim.PresentedCard;

/**
 * A caller of the EasyLink API against the reader's stand-in: search, connect, data, a
 * transaction, MAC and encryption, a file download and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLinkExample {

    /**
     * Two uppercase hex digits per byte; for example, bytes 0x9F 0x02 give 9F02.
     */
    private static String hex(ByteArrayOutputStream out) {
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void run() throws Exception {
        EasyLinkSdkManager manager = EasyLinkSdkManager.getInstance(RuntimeEnvironment.getApplication());
        System.out.println(manager.getVersionName() + " (" + manager.getVersionCode() + ")");
        // A one-element array so the anonymous listener can hand the device back to run.
        final DeviceInfo[] found = {null};
        final CountDownLatch complete = new CountDownLatch(1);
        System.out.println("searchDevices = " + manager.searchDevices(new SearchDeviceListener() {
            public void discoverOneDevice(DeviceInfo device) {
                System.out.println("found " + device);
                found[0] = device;
                // Keeps only the first device found, and connect below uses it.
                manager.stopSearchingDevice();
            }

            public void discoverComplete() {
                complete.countDown();
            }
        }, 5));
        // The await result is ignored, so if no device arrives in time, connect is still called,
        // with found[0] still null.
        complete.await(6, TimeUnit.SECONDS);
        System.out.println("connect = " + manager.connect(found[0], 5000) + ", connected " + manager.getConnectedDevice());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // out is not reset before getData, so hex(out) prints whatever setData wrote followed by
        // the getData answer.
        System.out.println("setData amount = " + manager.setData(DataModel.DataType.TRANSACTION_DATA,
                Collections.singletonList(new TLVDataObject(new byte[]{(byte) 0x9F, 0x02}, new byte[]{0, 0, 0, 0, 0x25, 0x00})), out));
        System.out.println("getData amount = " + manager.getData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x9F, 0x02}, out) + ", " + hex(out));

        manager.registerReportListener(report -> {
            System.out.println("report " + new String(report));
            return new byte[0];
        });
        // The chip card has to be presented before startTransaction for the reader to find it.
        PresentedCard.present(PresentedCard.chip("4111111111111111", "DOE/JOHN", false));
        System.out.println("startTransaction = " + manager.startTransaction());
        out.reset();
        // out was reset, so only the answer for tag E1 is printed.
        System.out.println("getData chip = " + manager.getData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0xE1}, out) + ", " + hex(out));
        System.out.println("completeTransaction = " + manager.completeTransaction());

        out.reset();
        System.out.println("calcMAC = " + manager.calcMAC("example".getBytes(), out) + ", " + hex(out));
        out.reset();
        System.out.println("encryptData = " + manager.encryptData("4111111111111111".getBytes(), out) + ", " + hex(out));

        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), new byte[2048]);
        System.out.println("fileDownLoad = " + manager.fileDownLoad(firmware.getPath(), new FileDownloadListener() {
            public void onDownloadProgress(int current, int total) {
                System.out.println("download " + current + "/" + total);
            }

            public boolean cancelDownload() {
                return false;
            }
        }));
        System.out.println("disconnect = " + manager.disconnect() + ", connected " + manager.isConnected());
        System.out.println("commands the reader received: " + EasyLinkCore.COMMANDS);
    }
}
