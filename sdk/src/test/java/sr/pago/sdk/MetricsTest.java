/*
 * Checks the analytics events the SDK sends to the metrics URL of the test ApiServer: a
 * transaction event with amount, location and reader details, a failed-login event, a
 * caught-exception event, and a failed worker result when the collector turns a report away.
 * Events are read back from server.events() by their eventType through polling with waitFor. Names
 * ending in "Sandbox" are expected until the sr_pago_release_mode meta-data flag is set, and plain
 * names after it.
 */
package sr.pago.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import sandbox.ApiServer;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.LoginListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MetricsTest extends SdkTestBase {

    /**
     * Polls the server's recorded events until one has the given eventType; when several match,
     * the scan keeps the last one in the list. A one-element array carries the result out of the
     * lambda, which can only capture effectively final locals, and waitFor fails the test after 10
     * s if none arrives.
     */
    private Map<String, Object> event(String type) {
        final Map<String, Object>[] found = new Map[1];
        waitFor(() -> {
            for (Map<String, Object> event : server.events()) if (type.equals(event.get("eventType"))) found[0] = event;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void paymentSendsATransactionEvent() throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the location service started by linking the reader has a
        // source to read the simulated fix from.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        loginApp();
        connect(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER, null);
        // Robolectric only records a started service, so the test checks the recorded Intent and
        // then creates LocationUpdateService itself from that same Intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationUpdateService.class, started).create();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        shadowOf(locations).simulateLocation(here);
        // Waits until the service holds the fix, so the location is known before the payment is
        // sent and its event carries the latitude.
        waitFor(() -> LocationUpdateService.getLastLocation() != null);

        // The server offers no months under 300.00, so the payment is sent at once.
        pay(75, 5, BbposReaderTest.VISA_SWIPE);
        Map<String, Object> event = event("TransactionsSandbox");
        assertEquals("SUCCESS", event.get("status"));
        assertFalse(((String) event.get("transactionTime")).startsWith("-"));
        // The reported total is amount plus tip, 75 + 5 = 80.0.
        assertEquals(80.0, (Double) event.get("total"), 0.001);
        assertEquals("19.43", event.get("latitude"));
        assertEquals("BBPOS_AUDIO_READER", event.get("readerType"));
        assertEquals("BB-1.0.4", event.get("readerFirmware"));
        assertTrue(((String) event.get("stackTrace")).contains("-> sendPayment"));

        // With the release-mode flag on, the same kind of payment is expected under "Transactions"
        // instead of "TransactionsSandbox".
        setMetaData("sr_pago_release_mode", true);
        pay(75, 0, BbposReaderTest.VISA_SWIPE);
        assertEquals("SUCCESS", event("Transactions").get("status"));
    }

    @Test
    public void failedUserLoginSendsALoginEvent() {
        SrPago.authenticateUser(context, new LoginListener() {
            public void onSuccess() {
            }

            public void onError(SrPagoDefinitions.Error error) {
            }
        }, "admin@shop.mx", "bad", null);
        assertEquals("USER_NOT_FOUND", event("LoginSandbox").get("loginFailReason"));
    }

    @Test
    public void caughtExceptionIsSentAndAnEmptyReportIsNot() {
        NewRelicReport.sendCaughtException(context, new IllegalStateException("boom"));
        assertEquals("java.lang.IllegalStateException: boom", event("ExceptionsSandbox").get("exception"));
        // An empty report map yields null from sendRestReport, while a filled one yields the UUID
        // of queued work, as the next test shows.
        assertNull(NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Login, new HashMap<>()));
    }

    @Test
    public void collectorErrorFailsTheWorker() throws Exception {
        // This server is built with "another-key" instead of INSERT_KEY. The metrics URL is
        // pointed at it, and it is expected to receive the request but store no event.
        ApiServer refusing = new ApiServer(APP_ID, SECRET, "another-key").start();
        setMetaData("sr_pago_metrics_url", refusing.url());
        HashMap<String, Object> report = new HashMap<>();
        report.put("loginFailReason", "USER_NOT_FOUND");
        UUID work = NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Login, report);
        // getResult blocks up to 10 s for the worker's Result, which must be failure when the
        // collector rejects the report.
        assertEquals(ListenableWorker.Result.failure(), WorkManager.getInstance().getResult(work, 10, TimeUnit.SECONDS));
        assertEquals(1, refusing.requests());
        assertTrue(refusing.events().isEmpty());
        refusing.stop();
    }
}
