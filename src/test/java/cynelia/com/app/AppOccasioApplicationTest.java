package cynelia.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.io.types.data.individual.Number;
import cynelia.com.occasio.javascript.JavaScriptEnvironment;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.scream.functions.mathematics.Round;
import cynelia.com.occasio.variables_scope.VariableScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import datastore.DataStore;
import functions.FunctionRegistry;

@RunWith(RobolectricTestRunner.class)
public class AppOccasioApplicationTest {

    @Test
    public void startsLoggerContentScriptAndFunctionsFromTheManifest() {
        AppOccasioApplication app = (AppOccasioApplication) RuntimeEnvironment.getApplication();
        assertTrue(BaseOccasioApplication.getInstance() == app);

        Logger.leaveBreadcrumb("after start");
        assertTrue(ShadowLog.getLogsForTag("AppLogger").stream().anyMatch(l -> l.msg.equals("after start")));
        assertEquals("2026.12.1", DataStore.getInstance().getContent().getVersion().getName());
        assertFalse(BaseOccasioApplication.getGlobalProperties().isNativeApiDisabled());
        assertEquals("", JavaScriptEnvironment.getInstance().run("receivedCalls", new VariableScope()).asString());
        assertEquals(new Number(3.0), FunctionRegistry.INSTANCE.run(Round.TYPE, new Number(2.5)));
    }

    @Test
    public void answersEachPerBuildSetting() throws Exception {
        AppOccasioApplication app = (AppOccasioApplication) RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.API_KEY, app.getApiKey());
        assertEquals(BuildConfig.VERSION_NAME, app.getAppVersionName());
        assertEquals(BuildConfig.VERSION_CODE, app.getAppVersionCode());
        assertEquals(BuildConfig.FLAVOR, app.getFlavourName());
        assertEquals("exampleresort-auth", app.getAppAuthorizationScheme());
        assertEquals("en-GB", app.getResourceLocale());
        assertTrue(app.getOccasioJs().contains("function didOpenDeepLink"));
        assertTrue(app.getOccasioJson().contains("\"firstInterface\""));
        assertEquals("data", app.getBinaryDirectory().getPath());
        assertEquals("statics", app.getStaticDirectory().getPath());
        assertNotNull(app.getZapparInstance());
        assertFalse(app.allowMissingStoryboardInterfaces());
    }

    @Test
    public void handlesOnlyAuthorizationSchemeUris() {
        AppOccasioApplication app = (AppOccasioApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.handleData(Uri.parse("exampleresort-auth://signed-in?code=1")));
        assertFalse(app.handleData(Uri.parse("exampleresort://rides/7")));
        assertFalse(app.handleData(null));
    }
}
