/*
 * Wraps an asynchronous Retrofit call and routes its outcome to two listeners. A successful HTTP
 * status hands the body to the success listener. A failing status below 500, whose body parses
 * into a BaseResponse with a non-null result, goes to the success listener's onError. Every other
 * outcome, including transport failures, ends at the error listener.
 */
package sr.pago.sdk.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;

/**
 * Runs a Retrofit call and sorts its outcome: a body goes to onSuccess, an error body to onError
 * with its ErrorRS; no connection, a timeout, a 5xx or any other failure to the error listener.
 */
public class Executor<T> {

    public void handleCall(Call<T> call, final NetworkSuccessListener<T> successListener, final NetworkErrorListener errorListener) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    successListener.onSuccess(response.body());
                    return;
                }
                BaseResponse<ErrorRS> error = null;
                try {
                    // Only codes under 500 are parsed; a 5xx, an absent error body, or any read or
                    // parse exception leaves error null, and the call then counts as a server
                    // error.
                    if (response.code() < 500 && response.errorBody() != null)
                        error = new Gson().fromJson(response.errorBody().string(), new TypeToken<BaseResponse<ErrorRS>>() {}.getType());
                } catch (Exception ignored) {
                }
                // A body that parses but has no result is also treated as a server error.
                if (error != null && error.getResult() != null) successListener.onError(error);
                else errorListener.onServerError();
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // ConnectException and UnknownHostException both count as no internet, and a
                // timeout is reported separately; any other throwable is a server error.
                if (t instanceof ConnectException || t instanceof UnknownHostException) errorListener.onNoInternet();
                else if (t instanceof SocketTimeoutException) errorListener.onTimeout();
                else errorListener.onServerError();
            }
        });
    }
}
