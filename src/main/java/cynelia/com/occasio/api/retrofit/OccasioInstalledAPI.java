/*
 * Retrofit calls that post a prepared body and return the raw response body, for push tokens and
 * payment authorisation.
 */
package cynelia.com.occasio.api.retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** Calls made with an installation's token. */
public interface OccasioInstalledAPI {
    @POST("push_tokens")
    Call<ResponseBody> sendPushToken(@Body RequestBody body);

    @POST("payments/authorize")
    Call<ResponseBody> authorizePayment(@Body RequestBody body);
}
