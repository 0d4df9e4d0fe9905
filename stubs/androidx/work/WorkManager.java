package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/*
 * Stand-in for androidx.work (WorkManager), which is not served from Maven Central: a worker
 * enqueued here runs on a background thread with its input data once its network constraint
 * holds, and its result is kept.
 */
public final class WorkManager {
    private static final WorkManager instance = new WorkManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<UUID, Future<ListenableWorker.Result>> work = new ConcurrentHashMap<>();

    public static WorkManager getInstance() {
        return instance;
    }

    public void enqueue(final OneTimeWorkRequest request) {
        final Context context = ActivityThread.currentApplication();
        work.put(request.id, executor.submit(() -> {
            while (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected(context)) {
                Thread.sleep(200);
            }
            Worker worker = (Worker) request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.id, request.inputData));
            return worker.doWork();
        }));
    }

    /** Waits for the work's result, for at most the given time. */
    public ListenableWorker.Result getResult(UUID id, long timeout, TimeUnit unit) throws Exception {
        return work.get(id).get(timeout, unit);
    }

    @SuppressWarnings("deprecation")
    private static boolean connected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
