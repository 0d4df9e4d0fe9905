/*
 * Hex-text TLV helpers. parse walks the string tag by tag, reads multi-byte tags and long-form
 * lengths, and keeps tags in the order they appear. decodeTLV flattens nested tags into one table,
 * while fillTag rewrites only the top level. Input is uppercased first, so keys and values come
 * back uppercase.
 */
package sr.pago.sdk.utils;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV in hex text: each tag maps to its value's hex. Constructed tags are opened, so their
 * inner tags are found as well.
 */
public final class TlvUtilities {

    private TlvUtilities() {
    }

    public static String hexToAscii(String hex) {
        StringBuilder text = new StringBuilder();
        // Two hex digits make each character, and a trailing odd digit is ignored, e.g. "41424"
        // gives "AB".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    public static Hashtable<String, String> decodeTLV(String tlv) {
        Hashtable<String, String> tags = new Hashtable<>();
        // When a tag repeats, the later occurrence wins, including an inner tag that repeats an
        // outer one.
        for (Map.Entry<String, String> entry : parse(tlv, true).entrySet()) {
            tags.put(entry.getKey(), entry.getValue());
        }
        return tags;
    }

    /** The value of the tag, "" when absent. */
    public static String getTagValue(String tag, String tlv) {
        String value = decodeTLV(tlv).get(tag.toUpperCase());
        return value == null ? "" : value;
    }

    /** Sets the tag's value at the top level of the TLV, appending the tag when absent. */
    public static String fillTag(String tag, String value, String tlv) {
        Map<String, String> tags = parse(tlv, false);
        tags.put(tag.toUpperCase(), value);
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            out.append(entry.getKey()).append(encodeLength(entry.getValue().length() / 2)).append(entry.getValue());
        }
        return out.toString();
    }

    private static Map<String, String> parse(String tlv, boolean openConstructed) {
        Map<String, String> tags = new LinkedHashMap<>();
        String hex = tlv.toUpperCase();
        int i = 0;
        while (i + 4 <= hex.length()) {
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            int tagEnd = i + 2;
            // When the low five bits are all set, the tag continues. Each following byte with the
            // high bit set extends it, e.g. 9F 26 stops at 26, giving tag 9F26.
            if ((first & 0x1F) == 0x1F) {
                while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) tagEnd += 2;
                tagEnd += 2;
            }
            String tag = hex.substring(i, tagEnd);
            int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            // In long form, the low seven bits count the length bytes, e.g. 81 A0 gives 0xA0 = 160
            // bytes.
            if ((length & 0x80) != 0) {
                int bytes = length & 0x7F;
                length = Integer.parseInt(hex.substring(valueStart, valueStart + bytes * 2), 16);
                valueStart += bytes * 2;
            }
            int valueEnd = Math.min(valueStart + length * 2, hex.length());
            String value = hex.substring(valueStart, valueEnd);
            tags.put(tag, value);
            // Bit 0x20 of the first tag byte marks a constructed tag, whose value is parsed again
            // for inner tags.
            if (openConstructed && (first & 0x20) != 0) tags.putAll(parse(value, true));
            i = valueEnd;
        }
        return tags;
    }

    private static String encodeLength(int length) {
        // Mirrors the forms parse reads: one byte under 128, 81 plus one byte under 256, otherwise
        // 82 plus two bytes, e.g. 200 gives "81C8".
        if (length < 0x80) return String.format("%02X", length);
        if (length < 0x100) return String.format("81%02X", length);
        return String.format("82%04X", length);
    }
}
