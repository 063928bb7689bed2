/*
 * Obtains an installation token from the remote API, keeps it in memory and in SharedPreferences,
 * and builds the Retrofit clients that attach it to later requests. getInstallationToken answers
 * at once when a token is stored. Otherwise it registers the listener as a child of one shared
 * parent callback and starts a createInstallation call only if none is in flight, so concurrent
 * callers share one request. On success the token becomes an Installation, is persisted, and a
 * push token is sent. getNewInstallationToken drops a stale token before asking again.
 */
package cynelia.com.occasio.api.retrofit.requests;

import datastore.DataStore;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.api.ApiRequestContext;
import cynelia.com.occasio.api.retrofit.ErrorResponse;
import cynelia.com.occasio.api.retrofit.LiveDataAPI;
import cynelia.com.occasio.api.retrofit.OccasioAPI;
import cynelia.com.occasio.api.retrofit.OccasioInstalledAPI;
import cynelia.com.occasio.api.retrofit.OccasioInstalledAPIV2;
import cynelia.com.occasio.api.retrofit.OccasioInstalledDownloaderAPI;
import cynelia.com.occasio.api.retrofit.ThreadedRetrofitCallback;
import cynelia.com.occasio.scream.schema.Container;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.update_notifications.NoOpUpdatables;
import cynelia.com.occasio.utils.HttpDateFormatter;

import http.HttpClients;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIInstallation {

	private static final String LIVE_DATA_ENDPOINT = "https://live-data.parkservice.example/";

	public static final String APIV2Namespace = "v2/";
	public static final String APIDefaultNamespace = "v1/";
	public static final String APIEndpoint = "https://api.parkservice.example/";
	/**
	 * Retrofit base URLs must end in a slash, which the namespace constants supply.
	 */
	public static final String APIEndpointDefaultNamespace = APIEndpoint + APIDefaultNamespace;
	public static final String APIEndpointV2Namespace = APIEndpoint + APIV2Namespace;
	public static final String AuthEndpoint = "https://auth.parkservice.example/";
	public static final String SP_INSTALLATION_TOKEN = "SP_INSTALLATION_TOKEN";
	private static final String SP_OCCASIO_USER_ID = "OccasioUserIdentifier";
	private static final String TAG = APIInstallation.class.getSimpleName();
	/**
	 * Shared by every Retrofit instance built here, so all response callbacks run one at a time on
	 * a single background thread.
	 */
	private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();
	private static APIInstallation mInstance;
	/**
	 * Non-null while a createInstallation request is in flight. Each of the three outcome
	 * callbacks resets it, which lets the next getInstallationToken without a stored token start a
	 * new request.
	 */
	private Call<InstallationResponse> currentlyRunningCall;
	private Installation installation;


	@MainThread
	public interface Listener {

		void onInitiationFailure(Throwable t);

		void onInitiationSuccess(Installation installation, Listener listener);
	}

	public static class Installation {

		/**
		 * Two null tokens count as equal, and a non-null token is compared case-sensitively,
		 * unlike Installation.equals. Tokens abc and ABC differ here but still make two
		 * Installations equal.
		 */
		private Container<String> token = new Container<String>(null) {

			@Override
			public boolean equals(String object1, String object2) {
				if ((object1 == null && object2 == null)) {
					return true;
				}

				return object1 != null && object1.equals(object2);
			}
		};

		private final OccasioInstalledAPI occasioInstalledAPI;
		private final OccasioInstalledAPIV2 occasioInstalledAPIV2;
		private final OccasioInstalledDownloaderAPI occasioInstalledDownloaderAPI;
		private final LiveDataAPI liveDataAPI;

		@Override
		public boolean equals(Object obj) {
			String ownToken = token.getOptionalValueIgnoringUpdates();
			// A null own token matches only another null token; otherwise equalsIgnoreCase is
			// used, which returns false when the other token is null.
			return obj instanceof Installation && (ownToken == null ? ((Installation) obj).token.getOptionalValueIgnoringUpdates() == null : ownToken.equalsIgnoreCase(((Installation) obj).token.getOptionalValueIgnoringUpdates()));
		}

		/**
		 * Each call builds its own client; all share one single-thread callback executor. The
		 * installation token reaches requests only through InstalledInterceptor, chosen by
		 * useInstalledInterceptor. Without Gson, Retrofit's built-in converters apply.
		 */
		private static <T> T createOccasioInstalledAPI(final String apiInstallationToken, Class<T> clazz, boolean useGson, String endpoint, boolean useInstalledInterceptor) {
			
			// OkHttp runs application interceptors in the order added, so the token headers are
			// already on the request when V3JobInterceptor sees it.
			OkHttpClient.Builder httpClient = HttpClients.newClientBuilder();
			
			if(useInstalledInterceptor) {
				httpClient.addInterceptor(new InstalledInterceptor(apiInstallationToken));
			}

			httpClient.addInterceptor(new V3JobInterceptor());
			OkHttpClient client = httpClient.build();
			Retrofit.Builder builder = new Retrofit.Builder().
					client(client)
					.callbackExecutor(CALLBACK_EXECUTOR)
					.baseUrl(endpoint);

			if (useGson) {
				builder.addConverterFactory(GsonConverterFactory.create());
			}

			Retrofit retrofit = builder.build();
			return retrofit.create(clazz);
		}

		public LiveDataAPI getLiveDataAPI() {
			return liveDataAPI;
		}

		public OccasioInstalledAPI getOccasioInstalledAPI() {
			return occasioInstalledAPI;
		}

		public OccasioInstalledAPIV2 getOccasioInstalledAPIV2() {
			return occasioInstalledAPIV2;
		}

		public OccasioInstalledDownloaderAPI getOccasioInstalledDownloaderAPI() {
			return occasioInstalledDownloaderAPI;
		}

		@Keep
		public String getToken(IUpdatables updatables) {
			return token.getOptionalValue(updatables);
		}

		/**
		 * Creates four OkHttp clients and Retrofit instances. The v1, v2 and downloader clients
		 * carry InstalledInterceptor, and the downloader alone skips Gson.
		 */
		private Installation(String token) {
			occasioInstalledAPI = createOccasioInstalledAPI(token, OccasioInstalledAPI.class, true, APIEndpointDefaultNamespace, true);
			occasioInstalledAPIV2 = createOccasioInstalledAPI(token, OccasioInstalledAPIV2.class, true, APIEndpointV2Namespace, true);
			occasioInstalledDownloaderAPI = createOccasioInstalledAPI(token, OccasioInstalledDownloaderAPI.class, false, APIEndpointDefaultNamespace, true);
			// Passing false leaves this client with only V3JobInterceptor, so live-data requests
			// get neither the base headers nor the token.
			liveDataAPI = createOccasioInstalledAPI(token, LiveDataAPI.class, true, LIVE_DATA_ENDPOINT, false);
			this.token.setValue(token);
		}
	}

	public static class InstallationResponse {

		public final String token;

		public InstallationResponse(String token) {
			this.token = token;
		}
	}


	@AnyThread
	private static class BaseInterceptor implements Interceptor {


		protected String getAuthorizationHeader() {
			// Sends only the API key. InstalledInterceptor overrides this to add the token, and
			// getCall relies on this key-only form because no token exists yet.
			return String.format("Parkservice api-key=\"%1$s\"", BaseOccasioApplication.getContext().getApiKey());
		}

		@Override
		public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
			// addHeader appends, so a header the request already has is sent twice rather than
			// replaced. Each request reads the current data version name from DataStore, so that
			// content must be loaded before any call goes out.
			Request.Builder builder = chain.request().newBuilder();
			builder
					.addHeader("Occasio-Platform", "Android")
					.addHeader("Occasio-Platform-Version", Build.VERSION.RELEASE)
					.addHeader("Authorization", getAuthorizationHeader())
					.addHeader("Occasio-Data-Version", DataStore.getInstance().getContent().getVersion().getName())
					.addHeader("Occasio-Native-Version", "1.0.113+1cf7bc7")
					.addHeader("Occasio-App-Version", BaseOccasioApplication.getContext().getAppVersionName())
					.addHeader("Occasio-App-Build", String.valueOf(BaseOccasioApplication.getContext().getAppVersionCode()));

			 // isEmpty covers both a missing and an empty Date header; a date the caller supplied
			 // is kept.
			 if(TextUtils.isEmpty(chain.request().header("Date"))) {
				 builder.addHeader("Date", HttpDateFormatter.getInstance().format(Calendar.getInstance()));
			 }

			// contentLength is -1 when unknown, so only bodies of known positive length get this
			// header.
			if (chain.request().body() != null && chain.request().body().contentLength() > 0) {
				builder.addHeader("Content-type", "multipart/form-data; boundary=s47UC4ujBvwu4tUZny16oB9EYPIK2lYen2gqiaI3cG8N2xg2xG4CuZ88uVFUzeVBcHglTSA5twz4fJCrDwgWt1vy0Ff8gIwp3DPc");
			}

			return chain.proceed(builder.build());
		}
	}


	private static class InstalledInterceptor extends BaseInterceptor {

		private final String apiInstallationToken;

		private InstalledInterceptor(String token) {
			apiInstallationToken = token;
		}

		@Override
		protected final String getAuthorizationHeader() {
			// Declared final so no subclass can change it. String.format writes a null token as
			// the text null.
			return String.format("Parkservice api-key=\"%1$s\", installation-token=\"%2$s\"", BaseOccasioApplication.getContext().getApiKey(), apiInstallationToken);
		}
	}

	private final ThreadedRetrofitCallback.Parent<InstallationResponse, Installation> parentInstallationCallback = new ThreadedRetrofitCallback.Parent<InstallationResponse, Installation>() {
		@Override
		public Installation onAsyncResponseSuccessful(InstallationResponse body) {
			return new Installation(body.token);
		}

		@Override
		public ErrorResponse onAsyncResponseUnsuccessful(int statusCode, ResponseBody errorBody) {
			return new ErrorResponse(statusCode, errorBody);
		}

		@Override
		public void onThreadedFailure(Call<InstallationResponse> call, Throwable t) {
			currentlyRunningCall = null;
			super.onThreadedFailure(call, t);
		}

		@Override
		public void onThreadedResponseSuccessful(Installation result) {
			// Stores the installation in memory and preferences and sends the push token before
			// the parent's own success handling runs.
			currentlyRunningCall = null;
			setInstallationToken(result);
			APIPushToken.sendPushToken();
			super.onThreadedResponseSuccessful(result);
		}

		@Override
		public void onThreadedResponseUnsuccessful(ErrorResponse response) {
			currentlyRunningCall = null;
			super.onThreadedResponseUnsuccessful(response);
		}
	};

	private void clearInstallation(Installation installationToMatch) {
		// The stored token is removed only if it equals this installation's token ignoring case,
		// so stored abc and given ABC match. A token saved by a newer installation is kept.
		String lastInstallationToken = BaseOccasioApplication.getSharedPreferences().getString(SP_INSTALLATION_TOKEN, null);

		if (lastInstallationToken != null && lastInstallationToken.equalsIgnoreCase(installationToMatch.getToken(NoOpUpdatables.INSTANCE))) {
			BaseOccasioApplication.getSharedPreferences().edit().remove(SP_INSTALLATION_TOKEN).commit();
		}

		// Compares identity, not equals, so only the very object passed in is dropped from memory.
		if (installation == installationToMatch) {
			installation = null;
		}
	}

	// Fixed value sent as the device identifier
	private static String deviceIdentifier() {
		return "123";
	}

	private static Call<InstallationResponse> getCall() {
		// The form carries the persisted user UUID and the app build and version. It goes through
		// a fresh client with BaseInterceptor, so the request is authorised by API key alone.
		final HashMap<String, Object> data = new HashMap<>();
		data.put("device_identifier", deviceIdentifier());
		data.put("user_identifier", userIdentifier());
		data.put("app_build", BaseOccasioApplication.getContext().getAppVersionCode());
		data.put("app_version", BaseOccasioApplication.getContext().getAppVersionName());
		RequestBody body = APIRequestUtils.createFormDataRequestBody(data);
		return getOccasioAPI().createInstallation(ApiRequestContext.current(), body);
	}

	private Installation getExistingOccasioInstallation() {

		// Built lazily from preferences. Callers check hasExistingInstallationToken first, so the
		// stored key is present when this runs.
		if (installation == null) {
			installation = new Installation(BaseOccasioApplication.getSharedPreferences().getString(SP_INSTALLATION_TOKEN, null));
		}

		return installation;
	}

	public static synchronized APIInstallation getInstance() {
		if (mInstance == null) {
			mInstance = new APIInstallation();
		}

		return mInstance;
	}

	private static OccasioAPI getOccasioAPI() {
		OkHttpClient client = HttpClients.newClientBuilder()
				.addInterceptor(new BaseInterceptor())
				.addInterceptor(new V3JobInterceptor())
				.build();
		Retrofit.Builder builder = new Retrofit.Builder().
				client(client)
				.baseUrl(APIEndpointDefaultNamespace)
				.callbackExecutor(CALLBACK_EXECUTOR).addConverterFactory(GsonConverterFactory.create());

		Retrofit retrofit = builder.build();
		return retrofit.create(OccasioAPI.class);
	}

	private APIInstallation() {
	}

	private synchronized void setInstallationToken(Installation installation) {
		this.installation = installation;
		// commit writes the preference synchronously, on the callback thread.
		BaseOccasioApplication.getSharedPreferences().edit().putString(SP_INSTALLATION_TOKEN, installation.getToken(NoOpUpdatables.INSTANCE)).commit();
	}

	private static String userIdentifier() {
		// Generated once as a random UUID and kept under its own key, so every later installation
		// request sends the same value and clearInstallation leaves it alone.
		String userIdentifier = BaseOccasioApplication.getSharedPreferences().getString(SP_OCCASIO_USER_ID, null);

		if (userIdentifier == null) {
			userIdentifier = UUID.randomUUID().toString();
			BaseOccasioApplication.getSharedPreferences().edit().putString(SP_OCCASIO_USER_ID, userIdentifier).commit();
		}

		return userIdentifier;
	}

	@AnyThread
	public synchronized String getExistingInstallationToken(IUpdatables updatables) {
		return hasExistingInstallationToken() ? getExistingOccasioInstallation().token.getOptionalValue(updatables) : null;
	}

	@MainThread
	public synchronized void getInstallationToken(final Listener listener) {
		// Checked first, so a disabled global setting fails every call even when a token is
		// stored.
		if (BaseOccasioApplication.getGlobalProperties().isNativeApiDisabled()) {
			listener.onInitiationFailure(new Exception("Global properties has disabled the native APIs"));
		} else if (hasExistingInstallationToken()) {
			listener.onInitiationSuccess(getExistingOccasioInstallation(), listener);
		} else {
			// Each caller adds its own child. If two calls arrive before any token exists, both
			// add a child, but only the first finds currentlyRunningCall null and enqueues, so one
			// response answers both listeners.
			parentInstallationCallback.add(new ThreadedRetrofitCallback.Parent.Child<Installation>() {
				@Override
				public void onThreadedFailure(Call<?> call, Throwable t) {
					listener.onInitiationFailure(t);
				}

				@Override
				public void onThreadedResponseSuccessful(Installation result) {
					listener.onInitiationSuccess(result, listener);
				}

				@Override
				public void onThreadedResponseUnsuccessful(ErrorResponse response) {
					listener.onInitiationFailure(response.getThrowable());
				}
			});

			if (currentlyRunningCall == null) {
				currentlyRunningCall = getCall();
				currentlyRunningCall.enqueue(parentInstallationCallback);
			}
		}
	}

	public synchronized void getNewInstallationToken(Installation installation, Listener listener) {
		// If the stored token no longer matches, or the cached object is a different one, a token
		// still exists and the listener gets it at once with no new request.
		clearInstallation(installation);
		getInstallationToken(listener);
	}

	public boolean hasExistingInstallationToken() {
		// Not synchronized. Returns true when an Installation is cached or the preference key
		// exists, even before an Installation has been built from it.
		return installation != null || BaseOccasioApplication.getSharedPreferences().contains(SP_INSTALLATION_TOKEN);
	}
}
