package cynelia.com.occasio.api.retrofit.requests;

import java.util.Map;

import cynelia.com.occasio.api.retrofit.ErrorResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class APIRequestUtils {
    /** The boundary that BaseInterceptor's Content-type header names. */
    private static final String BOUNDARY = "s47UC4ujBvwu4tUZny16oB9EYPIK2lYen2gqiaI3cG8N2xg2xG4CuZ88uVFUzeVBcHglTSA5twz4fJCrDwgWt1vy0Ff8gIwp3DPc";
    private static final int INSTALLATION_TOKEN_REJECTED = 401;

    public static RequestBody createFormDataRequestBody(Map<String, Object> data) {
        MultipartBody.Builder builder = new MultipartBody.Builder(BOUNDARY).setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> field : data.entrySet()) {
            builder.addFormDataPart(field.getKey(), String.valueOf(field.getValue()));
        }
        return builder.build();
    }

    /**
     * A rejected installation token is replaced: a new one is asked for that installation and the
     * listener hears of it, so true is answered. Every other error is the caller's, and false.
     */
    public static boolean handleServerError(ErrorResponse response, APIInstallation.Installation installation, APIInstallation.Listener listener) {
        if (response == null || response.getStatusCode() != INSTALLATION_TOKEN_REJECTED) {
            return false;
        }
        APIInstallation.getInstance().getNewInstallationToken(installation, listener);
        return true;
    }
}
