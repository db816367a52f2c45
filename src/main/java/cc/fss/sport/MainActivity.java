/*
 * Hosts the Capacitor bridge WebView, forcing a zh-CN locale into the base context before any
 * resources are read. onCreate runs after super.onCreate. It enables edge-to-edge, asks
 * MainApplication to start push only if consent is stored, and registers the bridge's injected
 * script to run at document start. It then posts WebView configuration to the decor view so that
 * it runs after the current pass. On devices whose manufacturer or brand contains "honor", a
 * custom inset handler is installed both at creation and on each resume. The back key steps
 * through WebView history before falling back to the default behaviour.
 */
package cc.fss.sport;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void attachBaseContext(Context base) {
        // Locale.setDefault changes the process-wide default, so formatting elsewhere in the app
        // also uses zh-CN, while setLocale below affects resource lookup.
        Locale locale = new Locale("zh", "CN");
        Locale.setDefault(locale);

        Configuration config = base.getResources().getConfiguration();
        config.setLocale(locale);

        // The derived context carries the zh-CN configuration; handing it to super makes it this
        // activity's base context.
        Context context = base.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because the later steps read bridge and getBridge().
        super.onCreate(savedInstanceState);

        // 启用 Edge-to-Edge 边到边显示
        EdgeToEdge.enable(this);

        // 初始化阿里云推送服务
        initAliyunIfNeeded();

        // 注入 JavaScript
        patchJSInjection();

        // Computed once and kept final so the posted Runnable can capture it.
        final boolean isHonorDevice = isHonorDevice();

        // 在 WebView 初始化完成后配置
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isHonorDevice) {
                    enterHonorFullscreen();
                }
                configureWebView();
            }
        });
    }

    /**
     * Lower-casing with Locale.US keeps the match independent of the zh-CN default set above. A
     * null field becomes "", so manufacturer "HONOR" with a null brand still yields true through
     * the manufacturer.
     */
    private static boolean isHonorDevice() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.US) : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.US) : "";
        return manufacturer.contains("honor") || brand.contains("honor");
    }

    private void enterHonorFullscreen() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        /**
         * 让 App 真正绘制进 safe area / cutout / 底部手势区域，
         * 不是简单键盘避让。
         */
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The bars are made transparent because content now draws underneath them.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // The listener applies only bottom padding: the keyboard height while the IME is visible
        // and 0 otherwise, so content stays under the status bar and cutout on the other sides.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {

            Insets systemInsets =
                    insets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout()
                    );

            Insets imeInsets =
                    insets.getInsets(WindowInsetsCompat.Type.ime());

            boolean imeVisible =
                    insets.isVisible(WindowInsetsCompat.Type.ime());

            view.setPadding(
                    0,
                    0,
                    0,
                    imeVisible ? imeInsets.bottom : 0
            );

            // Children receive the system-bar and cutout insets with only the bottom replaced. For
            // example, the bottom is 900 while a 900-pixel keyboard is open and the gesture-bar
            // height, such as 48, when it is closed, while left, top and right pass through
            // unchanged.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout(),
                            Insets.of(
                                    systemInsets.left,
                                    systemInsets.top,
                                    systemInsets.right,
                                    imeVisible
                                            ? imeInsets.bottom
                                            : systemInsets.bottom
                            )
                    )
                    .build();
        });

        // Clears any padding left from an earlier pass before insets are dispatched again.
        decorView.setPadding(0, 0, 0, 0);

        // Asks for an inset pass now, so the listener runs without waiting for the next system
        // change.
        decorView.requestApplyInsets();

        WebView webView =
                getBridge() != null
                        ? getBridge().getWebView()
                        : null;

        if (webView != null) {
            // The WebView gets its own request so that it re-reads the rewritten insets.
            webView.requestApplyInsets();
        }

        Log.d(TAG, "荣耀全屏模式已启用");
    }

    /**
     * 触发阿里云推送服务初始化
     */
    private void initAliyunIfNeeded() {
        try {
            // A cast failure or init error is caught and logged, so the activity still starts.
            MainApplication app = (MainApplication) getApplication();
            app.initAliyunIfPrivacyAccepted();
            Log.d(TAG, "已触发推送服务初始化");
        } catch (Exception e) {
            Log.e(TAG, "初始化阿里云服务失败", e);
        }
    }

    /**
     * 动态注入 JavaScript
     */
    private void patchJSInjection() {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // getDeclaredMethod finds only methods declared on the bridge's exact runtime
                // class; anything else throws and lands in the catch below.
                Method method = bridge.getClass().getDeclaredMethod("getJSInjector");
                method.setAccessible(true);
                Object jsInjector = method.invoke(bridge);
                Method insMethod = jsInjector.getClass().getDeclaredMethod("getScriptString");
                String injectedJS = (String) insMethod.invoke(jsInjector);
                // Runs the bridge script before page scripts in every frame whose origin matches
                // the bridge's allowed origin rules.
                WebViewCompat.addDocumentStartJavaScript(
                        bridge.getWebView(),
                        injectedJS,
                        bridge.getAllowedOriginRules()
                );
            }
        } catch (Exception ex) {
            // Only the message is logged, under the tag "Error"; a null message is logged as an
            // empty string.
            Log.e("Error", ex.getMessage() != null ? ex.getMessage() : "");
        }
    }

    /**
     * 配置 WebView 设置
     */
    private void configureWebView() {
        // getBridge() may be null, in which case every setting is skipped.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;

        if (webView != null) {
            WebSettings settings = webView.getSettings();

            // 启用 JavaScript
            settings.setJavaScriptEnabled(true);

            // 启用 DOM 存储
            settings.setDomStorageEnabled(true);

            // 允许 JavaScript 打开窗口
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            // 允许混合内容（HTTPS 页面加载 HTTP 资源）
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // 启用缓存
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // 允许文件访问
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            // 启用数据库
            settings.setDatabaseEnabled(true);

            // 设置用户代理
            String userAgent = settings.getUserAgentString();
            // The suffix is appended to the WebView's current user agent instead of replacing it.
            settings.setUserAgentString(userAgent + " CapacitorApp/1.0");

            // 缩放设置
            settings.setSupportZoom(true);
            // Pinch zoom stays supported, but no on-screen zoom controls appear.
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The device check is evaluated again on each resume.
        if (isHonorDevice()) {
            // 回到前台时重新进入全屏模式
            getWindow().getDecorView().post(this::enterHonorFullscreen);
        }
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;

        // WebView history is consumed one page at a time; the activity's default back handling
        // runs only when no history remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
