package sr.pago.sdk.readers.pax.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Convert {

    private Convert() {
    }

    /** Packs decimal digits two to a byte; an odd count gets a leading zero. */
    public static byte[] strToBcd(String digits) {
        if (digits.length() % 2 != 0) digits = "0" + digits;
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }

    /** Each byte as two hex digits. */
    public static String bcdToStr(byte[] bcd) {
        StringBuilder text = new StringBuilder();
        for (byte b : bcd) text.append(String.format("%02X", b));
        return text.toString();
    }

    /** The bytes from offset on as text; "" when there are none. */
    public static String byte2Str(byte[] bytes, int offset) {
        if (offset >= bytes.length) return "";
        return new String(Arrays.copyOfRange(bytes, offset, bytes.length), StandardCharsets.US_ASCII);
    }
}
