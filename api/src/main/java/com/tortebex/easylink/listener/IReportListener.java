package com.tortebex.easylink.listener;

public interface IReportListener {
    /** A progress report of the reader (JSON); the answer goes back to the reader. */
    byte[] onReport(byte[] reportedData);
}
