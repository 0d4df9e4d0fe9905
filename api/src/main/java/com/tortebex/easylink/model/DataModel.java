/*
 * Holds two enums: the data store that setData and getData address, and the link that
 * switchCommMode selects.
 */
package com.tortebex.easylink.model;

public class DataModel {
    public enum DataType {
        TRANSACTION_DATA,
        CONFIGURATION_DATA
    }

    public enum ProtocolType {
        BLUETOOTH,
        USB
    }
}
