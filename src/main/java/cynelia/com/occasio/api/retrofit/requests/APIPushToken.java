/*
 * Fetches an installation through APIInstallation, then posts the token stored under SP_GCM_ID. A
 * preferences flag and an in-flight field, both changed under the class lock, keep the same token
 * from being sent twice. An unsuccessful answer goes to APIRequestUtils.handleServerError and is
 * logged only if that returns false.
 */
package cynelia.com.occasio.api.retrofit.requests;

import android.content.SharedPreferences;

import java.util.HashMap;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.api.retrofit.ErrorResponse;
import cynelia.com.occasio.logging.Logger;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the stored push token once. Without an installation, one is created first, and its
 * creation sends the token. A rejected installation token is replaced and the token sent again.
 */
public final class APIPushToken {
    private static final String SP_GCM_ID = "SP_GCM_ID";
    private static final String SP_SENT_GCM_TOKEN = "SP_SENT_GCM_TOKEN";
    /**
     * The token with a request in flight, or null; touched only while holding the class's monitor,
     * which static synchronized send also takes.
     */
    private static String tokenBeingSent;

    public static void sendPushToken() {
        APIInstallation.getInstance().getInstallationToken(new APIInstallation.Listener() {
            @Override
            public void onInitiationFailure(Throwable t) {
                Logger.logException(t);
            }

            @Override
            public void onInitiationSuccess(APIInstallation.Installation installation, APIInstallation.Listener listener) {
                send(installation, listener);
            }
        });
    }

    private static synchronized void send(final APIInstallation.Installation installation, final APIInstallation.Listener listener) {
        final SharedPreferences preferences = BaseOccasioApplication.getSharedPreferences();
        final String token = preferences.getString(SP_GCM_ID, null);
        // Skips when no token is stored, it was already sent, or the same token is in flight; e.g.
        // two quick calls with token t send once, but a different token during the flight is sent
        // as well.
        if (token == null || preferences.getBoolean(SP_SENT_GCM_TOKEN, false) || token.equals(tokenBeingSent)) {
            return;
        }
        tokenBeingSent = token;
        HashMap<String, Object> data = new HashMap<>();
        data.put("token", token);
        installation.getOccasioInstalledAPI().sendPushToken(APIRequestUtils.createFormDataRequestBody(data)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                synchronized (APIPushToken.class) {
                    // Cleared on every answer, so a failed send can be tried again by a later
                    // call.
                    tokenBeingSent = null;
                    // Marks the token sent only if the stored token is still the one sent; one
                    // replaced meanwhile stays unsent. commit writes synchronously.
                    if (response.isSuccessful() && token.equals(preferences.getString(SP_GCM_ID, null))) {
                        preferences.edit().putBoolean(SP_SENT_GCM_TOKEN, true).commit();
                    }
                }
                if (!response.isSuccessful()) {
                    ErrorResponse error = new ErrorResponse(response.code(), response.errorBody());
                    if (!APIRequestUtils.handleServerError(error, installation, listener)) {
                        Logger.logException(error.getThrowable());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                synchronized (APIPushToken.class) {
                    // Clearing the in-flight token is what lets a later call send again; nothing
                    // retries here.
                    tokenBeingSent = null;
                }
                Logger.logException(t);
            }
        });
    }
}
