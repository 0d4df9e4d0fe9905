/*
 * Robolectric tests of the EasyLink manager's public calls. Before each test, the manager from
 * getInstance connects over Bluetooth to BLUETOOTH_ADDRESS, and after each test it disconnects, so
 * every test starts on a new link. Throughout, 0 is the result expected on success, and answers
 * are written into streams or lists that the caller passes in. Cards come from
 * PresentedCard.present, which has to run before startTransaction.
 */
package com.tortebex.easylink.api;

import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.ShowPageInfo;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.model.UIRespInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import emvsim.PresentedCard;

import static com.tortebex.easylink.core.EasyLinkCore.BLUETOOTH_ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EasyLinkSdkManagerTest {
    /**
     * The identifier must equal the address the core exposes, because the search test expects this
     * reader to be found first.
     */
    private static final DeviceInfo READER = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D180", BLUETOOTH_ADDRESS);
    private EasyLinkSdkManager manager;

    @Before
    public void connect() {
        manager = EasyLinkSdkManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, manager.connect(READER, 5000));
    }

    @After
    public void disconnect() {
        // Runs even after a failed test, so the next connect starts from a closed link.
        manager.disconnect();
    }

    @Test
    public void searchFindsTheReaderAndStops() throws Exception {
        // The list is synchronised and paired with a latch so that devices the listener adds can
        // be read on the test thread after the wait.
        List<DeviceInfo> found = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch complete = new CountDownLatch(1);
        // searchDevices is expected to return 0 at once; the test then cuts the search short with
        // stopSearchingDevice after 300 ms.
        assertEquals(0, manager.searchDevices(new SearchDeviceListener() {
            public void discoverOneDevice(DeviceInfo device) { found.add(device); }
            public void discoverComplete() { complete.countDown(); }
        }, 30));
        Thread.sleep(300);
        manager.stopSearchingDevice();
        // Stopping the search must still fire discoverComplete, and the latch waits up to two
        // seconds for it.
        assertTrue(complete.await(2, TimeUnit.SECONDS));
        assertEquals(BLUETOOTH_ADDRESS, found.get(0).getIdentifier());
        assertEquals(DeviceInfo.CommType.USB, manager.getUsbDevice().get(0).getCommType());
    }

    @Test
    public void linkStateFollowsConnectSwitchAndDisconnect() {
        // Connecting to another address while already linked must fail and leave the Bluetooth
        // link in place.
        assertNotEquals(0, manager.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "X", "01:02:03:04:05:06")));
        assertTrue(manager.isConnected(DeviceInfo.CommType.BLUETOOTH));
        // After switching to USB, the connected device still reports its Bluetooth address as its
        // identifier.
        assertEquals(0, manager.switchCommMode(DataModel.ProtocolType.USB));
        assertTrue(manager.isConnected(DeviceInfo.CommType.USB));
        assertEquals(BLUETOOTH_ADDRESS, manager.getConnectedDevice().getIdentifier());
        // A one-element array lets the lambda set a flag, which is checked right after disconnect
        // returns.
        boolean[] disconnected = {false};
        manager.registerDisconnectStateListener(() -> disconnected[0] = true);
        assertEquals(0, manager.disconnect());
        assertTrue(disconnected[0]);
        assertFalse(manager.isConnected());
    }

    @Test
    public void transactionReportsReadsTheCardAndEnds() throws Exception {
        List<String> reports = new ArrayList<>(), statuses = new ArrayList<>();
        manager.registerReportListener(data -> { reports.add(new String(data)); return new byte[0]; });
        manager.registerReportStatusListener(statuses::add);
        // Presented before startTransaction so the swipe is there when the reader asks for a card.
        PresentedCard.present(PresentedCard.swipe("4111111111111111", "DOE/JOHN"));
        assertEquals(0, manager.startTransaction());
        // Only the second report is checked, and it must carry the card-reading status.
        assertTrue(reports.get(1).contains("\"currentStatus\":\"readCardStatus\""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{(byte) 0xDF, (byte) 0x81, 0x01}, out));
        // Only the last byte written for tag DF8101 is checked.
        assertEquals(1, out.toByteArray()[out.size() - 1]);
        assertEquals(0, manager.completeTransaction());
        // The statuses must be exactly these two, in this order.
        assertEquals(Arrays.asList("STARTED", "COMPLETED"), statuses);

        // sendCancel runs on another thread 200 ms into a second transaction, which is expected to
        // end with a nonzero result.
        new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }
            manager.sendCancel();
        }).start();
        assertNotEquals(0, manager.startTransaction(data -> new byte[0]));
    }

    @Test
    public void setDataIsAnsweredBackByTag() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Raw TLV: tag 9F02, length 06, then six value bytes ending 12 50.
        byte[] amount = {(byte) 0x9F, 0x02, 0x06, 0, 0, 0, 0, 0x12, 0x50};
        assertEquals(0, manager.setData(DataModel.DataType.TRANSACTION_DATA, amount, out));
        // This passes only if setData wrote nothing to out, since getData appends the whole TLV,
        // tag and length included, to the same stream.
        assertEquals(0, manager.getData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x9F, 0x02}, out));
        assertArrayEquals(amount, out.toByteArray());

        manager.setData(DataModel.DataType.CONFIGURATION_DATA, Collections.singletonList(new TLVDataObject(new byte[]{0x5F, 0x2A}, new byte[]{0x04, (byte) 0x84})), out);
        List<TLVDataObject> values = new ArrayList<>();
        // Only 5F2A was set, so asking for two tags must return 5003 while still filling the list
        // with the tag that was found.
        assertEquals(5003, manager.getData(DataModel.DataType.CONFIGURATION_DATA, Arrays.asList(new byte[]{0x5F, 0x2A}, new byte[]{0x5F, 0x36}), values));
        assertArrayEquals(new byte[]{0x04, (byte) 0x84}, values.get(0).getValue());
    }

    @Test
    public void securityAnswersDependOnInputAndKsn() {
        ByteArrayOutputStream mac1 = new ByteArrayOutputStream(), mac2 = new ByteArrayOutputStream();
        // The MAC is 8 bytes and changes when only the last input character changes.
        manager.calcMAC("data-1".getBytes(), mac1);
        manager.calcMAC("data-2".getBytes(), mac2);
        assertEquals(8, mac1.size());
        assertFalse(Arrays.equals(mac1.toByteArray(), mac2.toByteArray()));

        ByteArrayOutputStream pin = new ByteArrayOutputStream(), ksn = new ByteArrayOutputStream();
        assertEquals(0, manager.getPinBlock("4111111111111111", pin, ksn));
        assertEquals(8, pin.size());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // 17 input bytes are expected to come back as 32 encrypted bytes.
        assertEquals(0, manager.encryptData("12345678901234567".getBytes(), encrypted));
        assertEquals(32, encrypted.size());

        // Raising the KSN by 1 must change both the KSN and the PIN block for the same card
        // number.
        assertEquals(0, manager.increaseKSN((byte) 1));
        ByteArrayOutputStream pin2 = new ByteArrayOutputStream(), ksn2 = new ByteArrayOutputStream();
        manager.getPinBlock("4111111111111111", pin2, ksn2);
        assertNotEquals(new String(ksn.toByteArray()), new String(ksn2.toByteArray()));
        assertFalse(Arrays.equals(pin.toByteArray(), pin2.toByteArray()));
    }

    @Test
    public void pagesFilesAndApps() throws Exception {
        UIRespInfo answer = new UIRespInfo();
        // The widget text sent on the page is expected back as the answer's value.
        assertEquals(0, manager.showPage("confirm", 30, Collections.singletonList(new ShowPageInfo("amount", "$12.50")), answer));
        assertEquals("$12.50", answer.getValue());
        assertNotEquals(0, manager.showPage("", 30, new ArrayList<>()));

        File file = File.createTempFile("firmware", ".bin");
        // With 2500 bytes, the expected progress of 1024, 2048 and 2500 means 1024-byte chunks
        // with a short last chunk.
        Files.write(file.toPath(), new byte[2500]);
        List<Integer> progress = new ArrayList<>();
        boolean[] cancel = {false};
        FileDownloadListener listener = new FileDownloadListener() {
            public void onDownloadProgress(int current, int total) { progress.add(current); }
            public boolean cancelDownload() { return cancel[0]; }
        };
        assertEquals(0, manager.fileDownLoad(file.getPath(), listener));
        assertEquals(Arrays.asList(1024, 2048, 2500), progress);
        // With cancelDownload now true, the token overload must stop and fail; a file that does
        // not exist must fail too.
        cancel[0] = true;
        assertNotEquals(0, manager.fileDownLoad(file.getPath(), "token", listener));
        assertNotEquals(0, manager.fileDownLoad(file.getPath() + ".missing", listener));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, manager.runThirdPartyApp("echo", "hola", 10, out));
        assertEquals("hola", out.toString());
        assertNotEquals(0, manager.runThirdPartyApp("unknown", "hola", 10, out));
        manager.setDebugMode(true);
        assertEquals(30, manager.getVersionCode());
    }
}
