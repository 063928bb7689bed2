package http;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpClients {
    /**
     * Setting that points every endpoint at another server, such as http://127.0.0.1:8080/ for the
     * park API stand-in in stubs/. Unset, requests go to the endpoints the code names.
     */
    public static final String ENDPOINT_PROPERTY = "occasio.api.endpoint";

    public static OkHttpClient.Builder newClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            HttpUrl target = HttpUrl.get(endpoint);
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
        return builder;
    }
}
