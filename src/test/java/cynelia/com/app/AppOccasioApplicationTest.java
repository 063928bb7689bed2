/*
 * Robolectric tests of the application class that the manifest starts. Once it is created, the
 * shared instance, logger, content store, global properties, script environment and function
 * registry must all be ready. Its getters answer from the build's generated settings, and two sets
 * of generated string identifiers must agree.
 */
package cynelia.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.session.SessionStrings;

import app.notification.NotificationStrings;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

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
        // The static instance must be the very application object Robolectric created, compared by
        // identity.
        assertTrue(BaseOccasioApplication.getInstance() == app);

        Logger.leaveBreadcrumb("after start");
        // Breadcrumbs go to the Android log under the tag AppLogger.
        assertTrue(ShadowLog.getLogsForTag("AppLogger").stream().anyMatch(l -> l.msg.equals("after start")));
        assertEquals("2026.12.1", DataStore.getInstance().getContent().getVersion().getName());
        assertFalse(BaseOccasioApplication.getGlobalProperties().isNativeApiDisabled());
        // Running receivedCalls in a new, empty variable scope yields an empty string.
        assertEquals("", JavaScriptEnvironment.getInstance().run("receivedCalls", new VariableScope()).asString());
        // Rounding 2.5 through the registry gives 3.0, so halves are not rounded to even.
        assertEquals(new Number(3.0), FunctionRegistry.INSTANCE.run(Round.TYPE, new Number(2.5)));
    }

    @Test
    public void answersEachPerBuildSetting() throws Exception {
        AppOccasioApplication app = (AppOccasioApplication) RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.API_KEY, app.getApiKey());
        assertEquals(BuildConfig.VERSION_NAME, app.getAppVersionName());
        assertEquals(BuildConfig.VERSION_CODE, app.getAppVersionCode());
        assertEquals(BuildConfig.FLAVOR, app.getFlavourName());
    }

    @Test
    public void fixedIdentifiersAgree() throws Exception {
        // The notification copy of the overflow string id must equal the media session's.
        assertEquals(SessionStrings.status_bar_notification_info_overflow, NotificationStrings.status_bar_notification_info_overflow);
        // Error message ids, sorted by field name, must each be exactly one more than the one
        // before.
        List<Field> errors = Arrays.stream(SessionStrings.class.getFields()).filter(f -> f.getName().startsWith("error_message_"))
                .sorted(Comparator.comparing(Field::getName)).collect(Collectors.toList());
        for (int i = 1; i < errors.size(); i++) {
            assertEquals(errors.get(i - 1).getInt(null) + 1, errors.get(i).getInt(null));
        }
    }
}
