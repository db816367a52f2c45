/*
 * Checks the consent screen shown before the main screen. Without stored consent the dialog stays
 * up, ignores back and opens the full policy as a web link. On accept it stores the flag and
 * starts MainActivity. With consent already stored the activity forwards at once, and a full
 * AppHarness launch then reaches a bridge holding the app's plugins.
 */
package cc.fss.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class PrivacyPolicyActivityTest {

    // Robolectric gives each test a fresh application and shared preferences, so the first test
    // starts with no stored consent.
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchShowsDialogThenAcceptStoresConsentAndOpensMain() {
        // setup() drives the activity to resumed, so whatever it does on launch has happened
        // before the asserts.
        ActivityController<PrivacyPolicyActivity> controller =
                Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        PrivacyPolicyActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        String basic = ((TextView) activity.findViewById(R.id.tv_basic_info)).getText().toString();
        // The text is passed as the assertion message so a failure shows what the view actually
        // held.
        assertTrue(basic, basic.contains(app.getString(R.string.app_name))
                && basic.contains(app.getString(R.string.developer_name)));
        String intro = ((TextView) activity.findViewById(R.id.tv_intro)).getText().toString();
        assertTrue(intro, intro.contains(app.getString(R.string.app_name)));

        // back is swallowed: the dialog stays
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tv_full_policy_link).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after accept sees
        // only the MainActivity start.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.privacy_policy_full_url), view.getDataString());

        activity.findViewById(R.id.btn_accept).performClick();
        // Read with a default of false, so this passes only if accept wrote true.
        assertTrue(app.getSharedPreferences(MainApplication.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(MainApplication.KEY_PRIVACY_ACCEPTED, false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchWithConsentGoesStraightOn() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity is built and
        // reads it.
        app.getSharedPreferences(MainApplication.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(MainApplication.KEY_PRIVACY_ACCEPTED, true).commit();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // No accept button: the consent layout is not shown when consent is already stored.
        assertNull(activity.findViewById(R.id.btn_accept));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the whole launch path reaches a MainActivity whose bridge loaded the three plugins
        try (AppHarness h = AppHarness.launch()) {
            // getPlugin gives null for a name the bridge did not register.
            for (String plugin : new String[] {"Emas", "Lyhring", "ExerciseTracking"}) {
                assertTrue(plugin, h.bridge().getPlugin(plugin) != null);
            }
        }
    }
}
