package cynelia.com.occasio.api.retrofit.requests;

import androidx.annotation.NonNull;

import java.io.IOException;

import cynelia.com.occasio.api.ApiRequestContext;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the id of a request's ApiRequestContext, where it has one, so that the server's job for
 * the request can be matched with it.
 */
public class V3JobInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        ApiRequestContext context = request.tag(ApiRequestContext.class);
        if (context == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header("Occasio-Request-Id", context.getRequestId()).build());
    }
}
