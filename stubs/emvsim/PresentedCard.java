package emvsim;

import java.nio.charset.StandardCharsets;

/**
 * Part of the card reader stand-ins (stubs/): the card a test or an example presents to the
 * simulated reader, swiped or inserted (chip, optionally with PIN). The next transaction takes it.
 */
public final class PresentedCard {
    public enum Method {SWIPE, CHIP}

    private static PresentedCard current;
    private static Runnable waiting;

    public final String pan;
    final String holderName;
    final String expiry;
    final String serviceCode;
    public final Method method;
    public final boolean pin;

    public PresentedCard(String pan, String holderName, String expiryYYMM, String serviceCode, Method method, boolean pin) {
        this.pan = pan;
        this.holderName = holderName;
        this.expiry = expiryYYMM;
        this.serviceCode = serviceCode;
        this.method = method;
        this.pin = pin;
    }

    public static PresentedCard swipe(String pan, String holderName) {
        return new PresentedCard(pan, holderName, "2912", "101", Method.SWIPE, false);
    }

    public static PresentedCard chip(String pan, String holderName, boolean pin) {
        return new PresentedCard(pan, holderName, "2912", "201", Method.CHIP, pin);
    }

    /** A card whose stripe the reader cannot read. */
    public static PresentedCard unreadable() {
        return new PresentedCard("", "", "0000", "000", Method.SWIPE, false);
    }

    /** Presents the card; a reader already waiting for one reads it at once. */
    public static synchronized void present(PresentedCard card) {
        current = card;
        if (waiting != null) {
            Runnable reader = waiting;
            waiting = null;
            reader.run();
        }
    }

    /** Takes the presented card, or null after registering the reader to run when one comes. */
    public static synchronized PresentedCard take(Runnable reader) {
        PresentedCard card = current;
        current = null;
        waiting = card == null ? reader : null;
        return card;
    }

    public static synchronized void stopWaiting() {
        waiting = null;
    }

    public String track1() {
        return "B" + pan + "^" + holderName + "^" + expiry + serviceCode + "0000000000";
    }

    public String track2() {
        return pan + "=" + expiry + serviceCode + "0000000000";
    }

    String maskedPan() {
        return pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    /** The chip's EMV data for an amount (in cents) on a date (yyMMdd). */
    public String iccTlv(long amountCents, String date) {
        String panHex = pan.length() % 2 == 0 ? pan : pan + "F";
        String track2 = pan + "D" + expiry + serviceCode + "0000000000";
        return tlv("5A", panHex) + tlv("5F20", hex(holderName)) + tlv("5F24", expiry + "31")
                + tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F")
                + tlv("9F02", String.format("%012d", amountCents)) + tlv("9A", date)
                + tlv("9F34", pin ? "010002" : "1E0300") + tlv("95", "0000000000");
    }
}
