/*
 * Makes the running Application reachable statically and, at creation, stores it, loads the
 * content JSON into DataStore, loads the script into JavaScriptEnvironment with the Zappar bridge,
 * and activates three script functions. The static accessors read either the instance set in
 * onCreate or the DataStore loaded there, so they give useful results only after onCreate has run.
 * Subclasses supply the content, the script and the per-build values through the abstract getters,
 * which onCreate calls.
 */
package cynelia.com.occasio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cynelia.com.occasio.data_management.ManifestUnloadableException;
import cynelia.com.occasio.javascript.JavaScriptBridge;
import cynelia.com.occasio.javascript.JavaScriptEnvironment;
import cynelia.com.occasio.logging.OccasioLoggerCallback;
import cynelia.com.occasio.scream.functions.mathematics.Round;
import cynelia.com.occasio.scream.functions.money.MoneyRound;
import cynelia.com.occasio.scream.functions.notifications.GetNotification;

import java.lang.ref.WeakReference;

import datastore.Content;
import datastore.DataStore;
import datastore.Directory;

/**
 * The application singleton: per-build settings come from the subclass; startup loads the content,
 * the script and the script functions.
 */
public abstract class BaseOccasioApplication extends Application {

    /**
     * Set once in onCreate; null before that.
     */
    private static BaseOccasioApplication instance;
    /**
     * One tracker for the whole process, created with the class.
     */
    private static final ActivityTracker activityTracker = new ActivityTracker();

    /** Holds the activity that attached last, without keeping it alive. */
    public static class ActivityTracker {
        /**
         * Starts with an empty reference, so getCurrentActivity answers null until attach is
         * called.
         */
        private WeakReference<Activity> current = new WeakReference<>(null);

        public void attach(Activity activity) {
            // Each attach replaces the previous reference, so only the latest activity is held.
            current = new WeakReference<>(activity);
        }

        public Activity getCurrentActivity() {
            // Null once the activity has been garbage-collected.
            return current.get();
        }
    }

    /**
     * This and the next three accessors are aliases returning the same instance.
     */
    public static BaseOccasioApplication getInstance() {
        return instance;
    }

    public static BaseOccasioApplication instance() {
        return instance;
    }

    public static BaseOccasioApplication getContext() {
        return instance;
    }

    public static BaseOccasioApplication appContext() {
        return instance;
    }

    /** The preferences MainActivity keeps the push token in, named after the package. */
    public static SharedPreferences getSharedPreferences() {
        // Dereferences instance, so it throws NullPointerException if called before onCreate;
        // Context.MODE_PRIVATE keeps the file to this app.
        return instance.getSharedPreferences(instance.getPackageName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return getSharedPreferences();
    }

    public static ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    /**
     * The application itself, whose handleData receives the URIs.
     */
    public static BaseOccasioApplication getDeepLinkHandler() {
        return instance;
    }

    /**
     * Reads DataStore's content, which onCreate loads from getOccasioJson.
     */
    public static Content.GlobalProperties getGlobalProperties() {
        return DataStore.getInstance().getContent().getGlobalProperties();
    }

    public static Content appComponent() {
        return DataStore.getInstance().getContent();
    }

    public abstract String getApiKey();
    public abstract String getAppAuthorizationScheme();
    public abstract String getAppVersionName();
    public abstract int getAppVersionCode();
    public abstract Directory.Binary getBinaryDirectory() throws ManifestUnloadableException;
    public abstract Directory.Statics getStaticDirectory();
    public abstract String getFlavourName();
    public abstract String getOccasioJs();
    public abstract String getOccasioJson();
    public abstract OccasioLoggerCallback getOccasioLogger();
    public abstract String getResourceLocale();
    public abstract JavaScriptBridge getZapparInstance();
    public abstract boolean allowMissingStoryboardInterfaces();

    /** Answers true when the URI was consumed and needs no further handling. */
    public abstract boolean handleData(Uri uri);

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before loading, so static accessors called during the later steps see this
        // instance instead of null.
        instance = this;
        DataStore.getInstance().load(getOccasioJson());
        JavaScriptEnvironment environment = JavaScriptEnvironment.getInstance();
        environment.load(getOccasioJs());
        environment.addBridge("Zappar", getZapparInstance());
        new Round().activateFunction();
        new MoneyRound().activateFunction();
        new GetNotification().activateFunction();
    }
}
