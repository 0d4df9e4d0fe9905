/*
 * Runs as a WorkManager job that posts one event's key-value input data to the metrics collector
 * and turns the outcome into the work result. doWork builds an HTTP client and service and hands
 * the call to Executor. It then blocks on a one-count latch until one of the listener callbacks
 * stores the outcome in the shared result field and counts down. API errors end the work as
 * failure, while no connection, server errors, timeouts and interruption ask WorkManager to retry.
 */
package sr.pago.sdk.insights;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sr.pago.sdk.models.Executor;
import sr.pago.sdk.models.interfaces.AppServices;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.models.responses.NewRelicReportRS;
import sr.pago.sdk.utils.Logger;

/**
 * This class is used to decouple New Relic Events from the sdk main logic
 */
public final class NewRelicReporter extends Worker {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created fresh for each send, before the call starts, so the callback that fires has a latch
     * to release.
     */
    private CountDownLatch latch;
    /**
     * Written by a listener callback and read by doWork after the latch opens; the countDown/await
     * pair makes that write visible to doWork.
     */
    private ListenableWorker.Result result;

    public NewRelicReporter(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final String INSIGHTS_API_KEY = "YOUR_INSIGHTS_INSERT_KEY";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(new StethoInterceptor())
                .build();

        Retrofit retNewRelic = new Retrofit.Builder().baseUrl(getMetricsUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();

        final AppServices appServices = retNewRelic.create(AppServices.class);
        // The input data holds the report map built when the work was enqueued, so each key
        // becomes a field of the request body.
        Map<String, Object> jsonReport = getInputData().getKeyValueMap();
        final Call<NewRelicReportRS> reportCall = appServices.sendReport(INSIGHTS_API_KEY, jsonReport);

        // An empty input means there is nothing to report, so the work ends as failure without
        // sending and without retries.
        if (jsonReport.isEmpty()) {
            result = ListenableWorker.Result.failure();
        } else {
            latch = new CountDownLatch(1);
            Executor<NewRelicReportRS> executor = new Executor<>();
            executor.handleCall(reportCall, successListener, errorListener);
            try {
                // Waits with no timeout, so doWork returns only after a listener counts down or
                // the thread is interrupted.
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait asks for a retry rather than failing, so the event can still
                // be delivered on a later run.
                result = ListenableWorker.Result.retry();
                Logger.logDebug(TAG, getLogMessage(e.getMessage(), result));
                e.printStackTrace();
            }
        }

        return result;
    }

    private NetworkSuccessListener<NewRelicReportRS> successListener = new NetworkSuccessListener<NewRelicReportRS>() {
        @Override
        public void onSuccess(NewRelicReportRS newRelicReportRS) {
            result = ListenableWorker.Result.success();
            Logger.logDebug(TAG, getLogMessage("Metrics sent", result));
            latch.countDown();
        }

        @Override
        public void onError(BaseResponse<ErrorRS> errorResponse) {
            // The collector answered with an error body, so the same payload is not retried.
            result = ListenableWorker.Result.failure();
            Logger.logDebug(TAG, getLogMessage(errorResponse.getResult().getMessage(), result));
            latch.countDown();
        }
    };

    private NetworkErrorListener errorListener = new NetworkErrorListener() {
        @Override
        public void onNoInternet() {
            // A transient condition, so retry lets WorkManager run the job again later.
            result = ListenableWorker.Result.retry();
            Logger.logDebug(TAG, getLogMessage("onNoInternet", result));
            latch.countDown();
        }

        @Override
        public void onServerError() {
            result = ListenableWorker.Result.retry();
            Logger.logDebug(TAG, getLogMessage("onServerError", result));
            latch.countDown();
        }

        @Override
        public void onTimeout() {
            result = ListenableWorker.Result.retry();
            Logger.logDebug(TAG, getLogMessage("onTimeout", result));
            latch.countDown();
        }
    };

    /**
     * The collector's address: the app's manifest meta-data "sr_pago_metrics_url", else New
     * Relic's.
     */
    private String getMetricsUrl() {
        Bundle metaData = NewRelicReport.getAppMetaData(getApplicationContext());
        // A missing meta-data bundle or a missing key falls back to the default collector address.
        String url = metaData == null ? null : metaData.getString("sr_pago_metrics_url");
        return url == null ? "https://insights-collector.newrelic.com" : url;
    }

    /**
     * Includes the work id, which equals the UUID returned when the report was enqueued, so a log
     * line can be matched to its report.
     */
    private String getLogMessage(String log, ListenableWorker.Result result) {
        return "LOG = [" + log +
                "], UUID = [" + getId() + "]" +
                ", Result = [" + result + "]";
    }
}
