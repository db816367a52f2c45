package cc.fss.sport.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the bridge evaluates on the WebView (ShadowWebView keeps only the last), so the
 * start command and the tests see each plugin reply and event in order.
 */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {

    private static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The parent runs first, so ShadowWebView's own last-script record and callback stay
        // unchanged.
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
    }

    /** Returns and forgets the scripts evaluated since the last call. */
    static List<String> take() {
        // The copy and the clear happen under one lock, so a script added in between is never
        // lost.
        synchronized (SCRIPTS) {
            List<String> copy = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return copy;
        }
    }
}
