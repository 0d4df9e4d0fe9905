/*
 * Exercises SDK calls against the ApiServer: app authentication and reuse of its token, wrong app
 * credentials, user login storing the email under its role, and a direct PaymentService payment
 * refunded twice. Auth, login and refund listeners all append to one results list, "ok" on success
 * and the Error otherwise. next() waits for the entry that follows the current size, so outcomes
 * are read in call order.
 */
package sr.pago.sdk;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.LoginListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.services.PaymentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ServerCallsTest extends SdkTestBase {

    /**
     * Shared by all listeners of a test, so entries appear in the order callbacks run.
     */
    private final List<Object> results = new ArrayList<>();

    private AuthListener auth() {
        return new AuthListener() {
            public void onAuthSuccess() { results.add("ok"); }
            public void onError(SrPagoDefinitions.Error error) { results.add(error); }
        };
    }

    private LoginListener login() {
        return new LoginListener() {
            public void onSuccess() { results.add("ok"); }
            public void onError(SrPagoDefinitions.Error error) { results.add(error); }
        };
    }

    /**
     * Takes the size before waiting and returns the entry at that index. For example, with one
     * entry present it waits until there are two and returns results.get(1).
     */
    private Object next() {
        int count = results.size();
        waitFor(() -> results.size() > count);
        return results.get(count);
    }

    @Test
    public void authenticateAppLogsInOnceWhileTheTokenIsValid() {
        SrPago.authenticateApp(context, auth());
        assertEquals("ok", next());
        int requests = server.requests();
        // While the token from the first call is valid, the second call is expected to succeed
        // with no new request. Its result is read without waiting, so it must arrive before
        // authenticateApp returns.
        SrPago.authenticateApp(context, auth());
        assertEquals("ok", results.get(1));
        assertEquals(requests, server.requests());
    }

    @Test
    public void authenticateAppWithWrongCredentialsFails() {
        SrPago.setCredentials(APP_ID, "wrong");
        SrPago.authenticateApp(context, auth());
        assertEquals(SrPagoDefinitions.Error.APP_KEY_INVALID, next());
        // A failed app login stores no expiration token, so the key reads as "pxlNull".
        assertEquals("pxlNull", Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN()));
    }

    @Test
    public void authenticateUserKeepsTheEmailUnderItsRole() {
        SrPago.authenticateUser(context, login(), "admin@shop.mx", "admin-pw", null);
        assertEquals("ok", next());
        assertEquals("admin@shop.mx", Global.getStringKey(context, Definitions.KEY_EMAIL_ADMIN()));
        // The role is stored as the string "false" or "true" under SP_KEY_IS_OPERATOR, and the
        // email under the admin or operator key to match.
        assertEquals("false", Global.getStringKey(context, Definitions.SP_KEY_IS_OPERATOR()));

        // Credentials are cleared between logins so the next user login starts from nothing
        // stored.
        SrPago.clearCredentials(context);
        SrPago.authenticateUser(context, login(), "cashier@shop.mx", "cashier-pw", "7");
        assertEquals("ok", next());
        assertEquals("cashier@shop.mx", Global.getStringKey(context, Definitions.KEY_EMAIL_OPERATOR()));
        assertEquals("true", Global.getStringKey(context, Definitions.SP_KEY_IS_OPERATOR()));

        SrPago.clearCredentials(context);
        SrPago.authenticateUser(context, login(), "admin@shop.mx", "bad", null);
        assertEquals(SrPagoDefinitions.Error.USER_NOT_FOUND, next());
    }

    @Test
    public void makeRefundRefundsAPaidTransactionOnce() {
        loginApp();
        Card card = new Card();
        card.setCardNumber("4111111111111111");
        final SrPagoTransaction[] paid = {null};
        // The payment goes straight through PaymentService with amounts as strings, skipping the
        // reader flow, to get a paid transaction to refund.
        PaymentService.makePayment(context, new WebServiceListener<SrPagoTransaction>() {
            public void onSuccess(int code, SPResponse<SrPagoTransaction> response, int webService) {
                paid[0] = response.getItems().get(0);
            }

            public void onError(int code, SPResponse response, int webService) {
                throw new AssertionError(response.getMessage());
            }
        }, "150.0", "0.0", "ref", card, "0", false, "MXN", null);
        waitFor(() -> paid[0] != null);
        // A successful payment also stores its token under "transactionToken".
        assertEquals(paid[0].getToken(), Global.getStringKey(context, "transactionToken"));
        assertNotEquals("", paid[0].getAuthorizationCode());

        CancelOperationListener refund = new CancelOperationListener() {
            public void onSuccess() { results.add("ok"); }
            public void onError(SrPagoDefinitions.Error errorCode) { results.add(errorCode); }
            public void onError(String error, SrPagoDefinitions.Error errorCode) { results.add(errorCode); }
        };
        srPago.makeRefund(context, paid[0].getTransactionId(), refund);
        assertEquals("ok", next());
        // A second refund of the same transaction id is expected to end in an Error instead of
        // "ok".
        srPago.makeRefund(context, paid[0].getTransactionId(), refund);
        assertTrue(next() instanceof SrPagoDefinitions.Error);
    }
}
