package sr.pago.sdk.readers.pax.Utils;

/**
 * The tags PaxReader reads from and writes to the reader: EMV tags for the transaction, the
 * reader's own tags for the card type, tracks and results.
 */
public class TransDataTag {
    public byte[] getAmountTag() { return new byte[]{(byte) 0x9F, 0x02}; }
    public byte[] getTransTypeTag() { return new byte[]{(byte) 0x9C}; }
    public byte[] getCurrencyCodeTag() { return new byte[]{0x5F, 0x2A}; }
    public byte[] getCurrencyExponentTag() { return new byte[]{0x5F, 0x36}; }
    public byte[] getTransDateTag() { return new byte[]{(byte) 0x9A}; }
    public byte[] getTransTimeTag() { return new byte[]{(byte) 0x9F, 0x21}; }
    public byte[] getCardTypeTag() { return new byte[]{(byte) 0xDF, (byte) 0x81, 0x01}; }
    public byte[] getTrack1Tag() { return new byte[]{(byte) 0xDF, (byte) 0x81, (byte) 0x81, 0x01}; }
    public byte[] getTrack2Tag() { return new byte[]{(byte) 0xDF, (byte) 0x81, (byte) 0x81, 0x02}; }
    public byte[] getTrack3Tag() { return new byte[]{0x58}; }
    /** The chip's EMV data after the card was read. */
    public byte[] getTransResultTag() { return new byte[]{(byte) 0xE1}; }
    /** The authorisation response and code after the transaction completed. */
    public byte[] getTransDataTagGet() { return new byte[]{(byte) 0x8A, (byte) 0x89}; }
}
