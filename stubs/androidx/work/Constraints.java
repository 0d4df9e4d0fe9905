package androidx.work;

/*
 * Stand-in for androidx.work (WorkManager), which is not served from Maven Central: a worker
 * enqueued here runs on a background thread with its input data once its network constraint
 * holds, and its result is kept.
 */
public final class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(networkType);
        }
    }
}
