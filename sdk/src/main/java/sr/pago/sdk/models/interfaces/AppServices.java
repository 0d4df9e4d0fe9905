/*
 * Retrofit service interface in which each method maps to one HTTP call. Paths are resolved
 * against the base URL of the Retrofit instance that builds it, and each method returns a Call
 * that Executor.handleCall can enqueue. Most calls carry the caller's token in an Authorization
 * header.
 */
package sr.pago.sdk.models.interfaces;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.NewRelicReportRS;
import sr.pago.sdk.object.PaymentMonth;

/**
 * The payments API server's calls, and the metrics collector's.
 */
public interface AppServices {

    /**
     * The only call with an X-Insert-Key header instead of Authorization, and the only one whose
     * answer is not wrapped in BaseResponse.
     */
    @POST("events")
    Call<NewRelicReportRS> sendReport(@Header("X-Insert-Key") String insertKey, @Body Map<String, Object> report);

    /**
     * Both login calls send their credentials as a JSON body and carry no Authorization header.
     */
    @POST("auth/app")
    Call<BaseResponse<JsonObject>> loginApp(@Body Map<String, Object> credentials);

    @POST("auth/user")
    Call<BaseResponse<JsonObject>> loginUser(@Body Map<String, Object> credentials);

    @GET("time")
    Call<BaseResponse<JsonObject>> getServerTime(@Header("Authorization") String token);

    /**
     * bin and amount go as query parameters; Retrofit drops a parameter whose value is null.
     */
    @GET("months")
    Call<BaseResponse<List<PaymentMonth>>> getMonths(@Header("Authorization") String token, @Query("bin") String bin, @Query("amount") String amount);

    @POST("payments")
    Call<BaseResponse<SrPagoTransaction>> makePayment(@Header("Authorization") String token, @Body Map<String, Object> payment);

    /**
     * The transaction token fills the {token} path segment, URL-encoded by Retrofit.
     */
    @GET("payments/{token}/documents")
    Call<BaseResponse<List<SPTransactionDocument>>> getDocuments(@Header("Authorization") String token, @Path("token") String transactionToken);

    @POST("operations/{id}/cancel")
    Call<BaseResponse<JsonObject>> cancelOperation(@Header("Authorization") String token, @Path("id") String transactionId);
}
