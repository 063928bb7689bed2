/*
 * Supplies the app-specific configuration that OccasioApplication asks for through overridable
 * getters. The API key, version and flavour come from BuildConfig, and the script and JSON text
 * are read from bundled assets on each call. The data and statics directories are asset-based, and
 * the locale and authorization scheme come from string resources. onCreate starts the shared
 * logger before the base class initialises, and incoming URIs are handed to UriDataHandler.
 */
package cynelia.com.app;

import reporting.AppLogger;

import android.net.Uri;

import cynelia.com.occasio.OccasioApplication;
import cynelia.com.occasio.data_management.ManifestUnloadableException;
import cynelia.com.occasio.javascript.JavaScriptBridge;
import cynelia.com.occasio.logging.OccasioLoggerCallback;
import cynelia.com.occasio.utils.AssetUtils;
import cynelia.com.occasio.utils.UriDataHandler;

import datastore.Directory;

import zappar.ZapparBridge;


public class AppOccasioApplication extends OccasioApplication {

    /**
     * One instance for the whole application; getOccasioLogger returns this same object every
     * time.
     */
    private AppLogger occasioLogger = new AppLogger();

    @Override
    public String getApiKey() {
        return BuildConfig.API_KEY;
    }

    @Override
    public String getAppAuthorizationScheme() {
        return getString(R.string.app_authorization_scheme);
    }

    @Override
    public String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public Directory.Binary getBinaryDirectory() throws ManifestUnloadableException {
        return new Directory.Binary(Directory.Source.AssetBased, "data");
    }

    @Override
    public String getFlavourName() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getOccasioJs() {
        return AssetUtils.readString(getAssets(), "Occasio.js");
    }

    @Override
    public String getOccasioJson() {
        return AssetUtils.readString(getAssets(), "Occasio.json");
    }

    @Override
    public OccasioLoggerCallback getOccasioLogger() {
        return occasioLogger;
    }

    @Override
    public String getResourceLocale() {
        return getResources().getString(R.string.supported_locale);
    }

    @Override
    public Directory.Statics getStaticDirectory() {
        return new Directory.Statics(Directory.Source.AssetBased, "statics");
    }

    @Override
    public JavaScriptBridge getZapparInstance() {
        // Returns a fresh bridge on every call rather than a cached one.
        return new ZapparBridge();
    }

    @Override
    public boolean allowMissingStoryboardInterfaces() {
        return false;
    }

    @Override
    public boolean handleData(Uri uri) {
        return UriDataHandler.handle(uri);
    }

    @Override
    public void onCreate() {
        // Started before super.onCreate, so the logger is already running while the base class
        // initialises and may ask for it.
        occasioLogger.start();
        super.onCreate();
    }

    @Override
    public int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

}
