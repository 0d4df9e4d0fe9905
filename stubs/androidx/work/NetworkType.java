package androidx.work;

/*
 * Stand-in for androidx.work (WorkManager), which is not served from Maven Central: a worker
 * enqueued here runs on a background thread with its input data once its network constraint
 * holds, and its result is kept.
 */
public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
