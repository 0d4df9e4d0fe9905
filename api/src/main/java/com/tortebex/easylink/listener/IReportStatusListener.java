package com.tortebex.easylink.listener;

public interface IReportStatusListener {
    /** The transaction's state: STARTED, COMPLETED or CANCELED. */
    void onReportStatus(String status);
}
