/*
 * Read-only holder of an authorised payment's token, amount, tip, transaction id and authorisation
 * code; PaymentActivity uses the id both to report the payment and to refund it.
 */
package sr.pago.sdk;

/**
 * A payment the server authorised.
 */
public class SrPagoTransaction {
    private String token;
    private double amount;
    private double tip;
    private String transactionId;
    private String authorizationCode;

    public String getToken() {
        return token;
    }

    public double getAmount() {
        return amount;
    }

    public double getTip() {
        return tip;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
