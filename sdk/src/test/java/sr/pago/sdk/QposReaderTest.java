/*
 * Tests the QPOS reader over Bluetooth and audio: the Bluetooth link reports its info and keeps
 * the address under QposReader.ADDRESS until cleared. A swiped card and a chip card are each
 * expected to lead to the signature screen.
 */
package sr.pago.sdk;

import org.junit.Test;

import emvsim.PresentedCard;
import qposlink.QposController;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class QposReaderTest extends SdkTestBase {

    @Test
    public void bluetoothLinkKeepsTheAddressUntilCleared() {
        Reader reader = connect(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER, QposController.DEVICE_ADDRESS);
        assertEquals("QPOS-3.2.1", reader.info.get("firmwareVersion"));
        // The battery callback value must equal the batteryPercentage entry of the info table,
        // parsed as an int.
        assertEquals(Integer.parseInt(reader.info.get("batteryPercentage")), reader.battery);
        assertEquals(QposController.DEVICE_ADDRESS, Global.getStringKey(context, QposReader.ADDRESS));

        srPago.clearBluetoothAddress(context);
        // After clearBluetoothAddress, getStringKey returns "pxlNull" for the address key.
        assertEquals("pxlNull", Global.getStringKey(context, QposReader.ADDRESS));
    }

    @Test
    public void swipedAndChipCardsArePaid() throws Exception {
        loginApp();
        connect(SrPagoDefinitions.Reader.QPOS_AUDIO_READER, null);
        pay(60, 0, BbposReaderTest.VISA_SWIPE);
        assertNotNull(signatureScreen());

        // A second payment in the same test shows the reader accepts a chip card after a swiped
        // one, still reaching the signature screen with no error.
        Payment chip = pay(70, 0, PresentedCard.chip("5105105105105100", "CHIP/CARD", false));
        assertNotNull(signatureScreen());
        assertEquals(null, chip.error);
    }
}
