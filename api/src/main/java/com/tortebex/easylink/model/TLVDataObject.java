/*
 * A tag and a value as raw byte arrays, kept and returned exactly as given, so later changes to
 * either array show through.
 */
package com.tortebex.easylink.model;

public class TLVDataObject {
    private final byte[] tag;
    private final byte[] value;

    public TLVDataObject(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
