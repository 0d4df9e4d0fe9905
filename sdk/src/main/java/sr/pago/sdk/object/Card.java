/*
 * Mutable holder for the card data of one operation: cardholder name, number, track and chip data,
 * expiry, security code, affiliation, and how the card was read. Setting the number also derives
 * the brand stored in type, so type stays null until setCardNumber has run.
 */
package sr.pago.sdk.object;

/**
 * The card of one operation, as the reader hands it over. It is sent as it stands with the
 * payment.
 */
public class Card {

    public enum CardMethod {
        SWIPE,
        CHIP,
        CONTACTLESS
    }

    private String cardHolderName;
    private String cardNumber;
    private String type;
    private String emvFlag;
    private String msrFlag;
    private String msr1;
    private String msr2;
    private String msr3;
    private String data;
    private String cardMonth;
    private String cardYear;
    private String cardSecurityCode;
    private String affiliation;
    private CardMethod method;

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Sets the number and works out the brand from it; a null number throws NullPointerException.
     */
    public void setCardNumber(String cardNumber) {
        // The brand is computed before the number is stored, so if brandOf throws, both fields
        // keep their old values.
        this.type = brandOf(cardNumber);
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getType() {
        return type;
    }

    /**
     * Prefixes are checked in order and the first match wins: 34 or 37 gives AMEX, 4 gives VISA,
     * 51 to 55 gives MASTERCARD, then 2221 to 2720 gives MASTERCARD, and anything else gives
     * UNKNOWN. An empty string reads UNKNOWN.
     */
    private static String brandOf(String number) {
        if (number.startsWith("34") || number.startsWith("37")) return "AMEX";
        if (number.startsWith("4")) return "VISA";
        if (number.length() >= 2 && number.charAt(0) == '5' && number.charAt(1) >= '1' && number.charAt(1) <= '5')
            return "MASTERCARD";
        if (number.length() >= 4 && number.charAt(0) == '2') {
            // Non-digits among the first four characters throw NumberFormatException. For example,
            // a number starting 2300 parses to 2300, which is in range, so it is MASTERCARD; 2100
            // falls through to UNKNOWN.
            int prefix = Integer.parseInt(number.substring(0, 4));
            if (prefix >= 2221 && prefix <= 2720) return "MASTERCARD";
        }
        return "UNKNOWN";
    }

    public void setEmvFlag(String emvFlag) {
        this.emvFlag = emvFlag;
    }

    public void setMsrFlag(String msrFlag) {
        this.msrFlag = msrFlag;
    }

    public String getMsrFlag() {
        return msrFlag;
    }

    public void setMsr1(String msr1) {
        this.msr1 = msr1;
    }

    public void setMsr2(String msr2) {
        this.msr2 = msr2;
    }

    public void setMsr3(String msr3) {
        this.msr3 = msr3;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCardMonth(String cardMonth) {
        this.cardMonth = cardMonth;
    }

    public void setCardYear(String cardYear) {
        this.cardYear = cardYear;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public void setMethod(CardMethod method) {
        this.method = method;
    }
}
