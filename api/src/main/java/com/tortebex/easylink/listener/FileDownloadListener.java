package com.tortebex.easylink.listener;

public interface FileDownloadListener {
    void onDownloadProgress(int current, int total);

    /** Asked between chunks: true stops the download. */
    boolean cancelDownload();
}
