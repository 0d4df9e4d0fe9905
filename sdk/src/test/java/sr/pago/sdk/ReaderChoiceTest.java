/*
 * Checks how the chosen reader is stored and read back. Every Reader value round-trips, an older
 * string value under "reader_default" is turned into an int, and the log switches add or silence
 * "SrPagoV2" logs. It also covers starting with no reader chosen, and linking and clearing a
 * reader.
 */
package sr.pago.sdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sr.pago.sdk.object.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ReaderChoiceTest extends SdkTestBase {

    @Test
    public void setReaderRoundTripsEveryReader() {
        // Looping over values() covers any constant added to the enum without changing the test.
        for (SrPagoDefinitions.Reader reader : SrPagoDefinitions.Reader.values()) {
            srPago.setReader(context, reader);
            assertEquals(reader, srPago.getReaderType(context));
        }
    }

    @Test
    public void readerStoredAsStringIsMigrated() {
        // commit() writes at once, so getReaderType sees the string value and converts it before
        // the int is read back.
        context.getSharedPreferences("sr_pago_preferences", 0).edit().putString("reader_default", "BBPOS_BLUETOOTH_READER").commit();
        assertEquals(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, srPago.getReaderType(context));
        // After the read, the key holds the int 3 for BBPOS_BLUETOOTH_READER instead of the name.
        assertEquals(3, Global.getIntKey(context, "reader_default"));

        context.getSharedPreferences("sr_pago_preferences", 0).edit().putString("reader_default", "MAGSTRIPE_9000").commit();
        // A name that matches no Reader constant reads as NO_READER.
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
    }

    @Test
    public void logSwitchAndDeprecatedMethods() {
        SrPago.setLogEnable(true);
        srPago.isReaderConnected();
        assertTrue(ShadowLog.getLogsForTag("SrPagoV2").size() > 0);
        // Logs are reset between the two halves so the empty check counts only what is written
        // after canLog(false).
        ShadowLog.reset();
        SrPago.canLog(false);
        assertFalse(srPago.readerIsInit());
        assertTrue(ShadowLog.getLogsForTag("SrPagoV2").isEmpty());
        // setInit is expected to throw NoSuchMethodException, which assertThrows checks from
        // inside the lambda.
        assertThrows(NoSuchMethodException.class, () -> srPago.setInit(true));
    }

    @Test
    public void startReaderWithoutReaderIsInvalid() {
        Reader listener = new Reader();
        // In a fresh setup no reader has been set, so startReader reports INVALID_READER and
        // leaves nothing connected.
        srPago.startReader(context, listener);
        assertEquals(SrPagoDefinitions.Error.INVALID_READER, listener.errors.get(0));
        assertFalse(srPago.isReaderConnected());
    }

    @Test
    public void vinculationFollowsTheReaderAndIsCleared() {
        assertFalse(srPago.isReaderVinculated(context));
        srPago.setReader(context, SrPagoDefinitions.Reader.BBPOS_AUDIO_READER);
        Reader listener = new Reader();
        srPago.startReader(context, listener);
        waitFor(() -> listener.info != null);
        assertTrue(srPago.isReaderVinculated(context));
        assertTrue(srPago.isReaderConnected());

        srPago.clearReaderVinculation(context);
        assertFalse(srPago.isReaderVinculated(context));
        assertFalse(srPago.isReaderConnected());
        // Clearing the vinculation also disconnects the reader and resets the stored type to
        // NO_READER.
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
    }
}
