/*
 * Retrofit call that creates an installation; @Tag attaches the ApiRequestContext to the OkHttp
 * request, keyed by its type.
 */
package cynelia.com.occasio.api.retrofit;

import cynelia.com.occasio.api.ApiRequestContext;
import cynelia.com.occasio.api.retrofit.requests.APIInstallation;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Tag;

/** Calls made before there is an installation. */
public interface OccasioAPI {
    @POST("installations")
    Call<APIInstallation.InstallationResponse> createInstallation(@Tag ApiRequestContext context, @Body RequestBody body);
}
