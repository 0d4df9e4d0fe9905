/*
 * Drives the PAX D180 reader through EasyLinkCore at the Bluetooth address that class exposes. It
 * covers linking with firmware and battery info, stopping and unlinking, an unknown address, a
 * payment that ends inside the reader flow, the commands sent for energy mode and cancel, and
 * firmware update progress. EasyLinkCore.COMMANDS records each command sent to the reader as a
 * string, so tests clear it and then read it in order.
 */
package sr.pago.sdk;

import com.tortebex.easylink.core.EasyLinkCore;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.interfaces.UpdateReaderListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaxD180Test extends SdkTestBase {

    /**
     * connect returns as soon as info arrives, so link also waits for the battery callback;
     * Reader.battery starts at -1, which makes any reported value of 0 or more count as arrived.
     */
    private Reader link() {
        Reader reader = connect(SrPagoDefinitions.Reader.PAX_D180, EasyLinkCore.BLUETOOTH_ADDRESS);
        waitFor(() -> reader.battery >= 0);
        return reader;
    }

    @Test
    public void linksReportsAndStops() {
        Reader reader = link();
        assertEquals("D180-FW-1.02", reader.info.get("firmwareVersion"));
        assertEquals(3, reader.battery);
        assertTrue(srPago.isReaderConnected());
        assertTrue(srPago.isReaderVinculated(context));

        srPago.stopReader();
        assertFalse(srPago.isReaderConnected());
        srPago.clearReaderVinculation(context);
        assertFalse(srPago.isReaderVinculated(context));

        // Any address other than EasyLinkCore.BLUETOOTH_ADDRESS is expected to end in
        // READER_NOT_FOUND as the first error.
        Reader unknown = connect(SrPagoDefinitions.Reader.PAX_D180, "12:34:56:78:9A:BC");
        assertEquals(SrPagoDefinitions.Error.READER_NOT_FOUND, unknown.errors.get(0));
    }

    @Test
    public void paymentThatStopsInsideTheFlowIsReportedAsAnError() throws Exception {
        loginApp();
        link();
        // No card is presented (null), and the flow is expected to end with an UNKNOWN payment
        // error instead of a transaction.
        Payment payment = pay(120, 0, null);
        waitFor(() -> payment.error != null);
        assertEquals(SrPagoDefinitions.Error.UNKNOWN, payment.error);
    }

    @Test
    public void energyModeAndCancelReachTheReader() {
        Reader reader = link();
        // Clearing drops the commands sent while linking, so index 0 is the energy-mode command
        // and index 1 the cancel.
        EasyLinkCore.COMMANDS.clear();
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.ENERGY_SAVER);
        srPago.cancelPayment();
        assertEquals("setData CONFIGURATION_DATA ", EasyLinkCore.COMMANDS.get(0));
        assertEquals("sendCancel", EasyLinkCore.COMMANDS.get(1));

        srPago.stopReader();
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.ENERGY_SAVER);
        // Once the reader is stopped, the same call is expected to report INVALID_CMD through the
        // listener given at link time.
        assertEquals(SrPagoDefinitions.Error.INVALID_CMD, reader.errors.get(0));
    }

    @Test
    public void updateReaderSendsTheFirmwareFile() throws Exception {
        link();
        File firmware = File.createTempFile("d180", ".bin");
        // The firmware file holds 3000 zero bytes; only its presence and size matter to the update
        // flow here.
        Files.write(firmware.toPath(), new byte[3000]);
        List<Object> events = new ArrayList<>();
        UpdateReaderListener listener = new UpdateReaderListener() {
            public void onUpdateSuccess() { events.add("success"); }
            public void onUpdateFailure() { events.add("failure"); }
            public void onUpdateProgress(int percentage) { events.add(percentage); }
        };
        srPago.updateReader("d180.bin", firmware.getPath(), listener);
        // Progress values arrive as Integers in the same list as the "success" and "failure"
        // strings, so waiting for 100 marks the end of sending.
        waitFor(() -> events.contains(100));
        assertTrue(events.contains("success"));

        events.clear();
        srPago.updateReader("none.bin", firmware.getPath() + ".missing", listener);
        // The failure for a missing file is read without waitFor, so it must be reported before
        // updateReader returns.
        assertEquals("failure", events.get(0));
    }
}
