/*
 * Launches the app through AppHarness and checks what MainActivity sets up. The first test covers
 * the default locale, the WebView's settings and how back is routed between WebView history and
 * finishing the activity. The second makes the device report HONOR and dispatches keyboard-open
 * window insets to the decor view to check which insets become padding. Both open the harness in
 * try-with-resources, so it is closed after each test.
 */
package cc.fss.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class MainActivityTest {

    @Test
    public void mainScreenConfiguresWebViewAndGoesBackThroughHistory() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            MainActivity activity = h.activity();
            assertEquals(new Locale("zh", "CN"), Locale.getDefault());
            assertEquals(new Locale("zh", "CN"), activity.getResources().getConfiguration().getLocales().get(0));

            WebView webView = h.webView();
            WebSettings settings = webView.getSettings();
            assertTrue(settings.getUserAgentString().endsWith(" CapacitorApp/1.0"));
            assertTrue(settings.getJavaScriptEnabled());
            assertTrue(settings.getDomStorageEnabled());
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

            ShadowWebView shadowWebView = shadowOf(webView);
            // With history available, back goes to the WebView: one goBack call, and the activity
            // stays open.
            shadowWebView.setCanGoBack(true);
            activity.onBackPressed();
            assertEquals(1, shadowWebView.getGoBackInvocations());
            assertFalse(activity.isFinishing());

            // Without history, back finishes the activity instead, and the goBack count stays at
            // 1.
            shadowWebView.setCanGoBack(false);
            activity.onBackPressed();
            assertEquals(1, shadowWebView.getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void honorDevicePadsOnlyForTheKeyboard() throws Exception {
        // Build.MANUFACTURER is changed for this test only and put back in finally, so later tests
        // see the original value.
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HONOR");
        try (AppHarness h = AppHarness.launch()) {
            View decor = h.activity().getWindow().getDecorView();
            // System bars take 80 at the top and 48 at the bottom; the visible keyboard takes 900
            // at the bottom.
            WindowInsetsCompat keyboardOpen = new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 80, 0, 48))
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                    .setVisible(WindowInsetsCompat.Type.ime(), true)
                    .build();
            WindowInsetsCompat passedOn = ViewCompat.dispatchApplyWindowInsets(decor, keyboardOpen);
            // Only the keyboard height becomes padding: the bottom is 900 rather than 48 and the
            // 80 top bar is not padded, while the system-bar insets still reach the children
            // unchanged.
            assertEquals(900, decor.getPaddingBottom());
            assertEquals(0, decor.getPaddingTop());
            assertEquals(80, passedOn.getInsets(WindowInsetsCompat.Type.systemBars()).top);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }
}
