/*
 * Acts as the consent gate in front of MainActivity. On create, or when reused with a new intent,
 * a stored true flag sends the user straight on; otherwise the consent layout is shown with accept
 * and reject buttons. Accepting writes the flag and proceeds, while rejecting finishes and ends
 * the process without storing anything. Proceeding always asks MainApplication to initialize push
 * first. It then either just finishes this activity when it is not the task root, or starts
 * MainActivity and finishes. The back key is swallowed so the screen cannot be dismissed that way.
 */
package cc.fss.sport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 隐私政策弹窗 Activity
 *
 * - 使用 SharedPreferences 持久化隐私政策同意状态
 * - 每次启动检查：已同意 → 直接跳转 MainActivity；未同意 → 显示弹窗
 * - onNewIntent: Activity 被复用时同样检查并跳转
 */
public class PrivacyPolicyActivity extends Activity {

    /**
     * These values must match MainApplication's PREFS_NAME and KEY_PRIVACY_ACCEPTED, which read
     * the same flag.
     */
    private static final String PREFS_NAME = "privacy_prefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 每次都检查是否已同意，而不仅是首次启动
        if (hasAcceptedPrivacy()) {
            // 已同意：直接跳转
            enterMainActivity();
            // Returning here skips setContentView, so nothing is drawn before the activity
            // finishes.
            return;
        }

        setContentView(R.layout.activity_privacy_policy);
        bindPrivacyContent();

        Button acceptButton = findViewById(R.id.btn_accept);
        // Null checks let the layout omit either button without crashing.
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                // apply() writes to disk asynchronously but updates the in-memory value at once,
                // so the getBoolean call in MainApplication already sees true.
                @Override
                public void onClick(View v) {
                    // 存储同意状态（持久化到 SharedPreferences）
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit()
                            .putBoolean(KEY_PRIVACY_ACCEPTED, true)
                            .apply();

                    // 跳转到 MainActivity
                    enterMainActivity();
                }
            });
        }

        Button rejectButton = findViewById(R.id.btn_reject);
        if (rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 不存储同意状态，退出应用
                    finish();
                    // Ends the process right away instead of leaving an empty task behind.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * 绑定隐私协议内容，填入应用名称和开发者信息。
     */
    private void bindPrivacyContent() {
        String appName = getString(R.string.app_name);
        String developerName = getString(R.string.developer_name);

        TextView tvBasicInfo = findViewById(R.id.tv_basic_info);
        if (tvBasicInfo != null) {
            // The format string receives the app name and the developer name as arguments, in that
            // order.
            tvBasicInfo.setText(getString(R.string.privacy_policy_basic_info, appName, developerName));
        }

        TextView tvIntro = findViewById(R.id.tv_intro);
        if (tvIntro != null) {
            tvIntro.setText(getString(R.string.privacy_policy_intro, appName));
        }

        // One listener serves both the link label and the URL text, so either one opens the full
        // policy.
        View.OnClickListener openPolicyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullPrivacyPolicy();
            }
        };
        TextView tvLink = findViewById(R.id.tv_full_policy_link);
        if (tvLink != null) {
            tvLink.setOnClickListener(openPolicyListener);
        }
        TextView tvFullUrl = findViewById(R.id.tv_full_policy_url);
        if (tvFullUrl != null) {
            tvFullUrl.setOnClickListener(openPolicyListener);
        }
    }

    /**
     * 打开完整隐私协议页面。
     */
    private void openFullPrivacyPolicy() {
        try {
            // If no app can handle the URL, the resulting exception is caught and logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_full_url)));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("PrivacyPolicyActivity", "打开完整隐私政策失败", e);
        }
    }

    /**
     * 检查用户是否已同意隐私政策
     */
    private boolean hasAcceptedPrivacy() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

    /**
     * 跳转到 MainActivity。
     *
     * - 如果本 Activity 不是 task 的根，只结束本 Activity。
     * - 否则启动 MainActivity 并结束本 Activity。
     */
    private void enterMainActivity() {
        initAliyunServices();

        // When another activity sits below this one in the task, finishing reveals it instead of
        // starting a second MainActivity.
        if (!isTaskRoot()) {
            Log.d("PrivacyPolicyActivity", "MainActivity already in task, finish launcher only");
            finish();
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 本 Activity 被复用时 onCreate 不会再次调用，所以在这里检查同意状态并跳转。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
        // Without stored consent the screen already showing stays as it is.
        if (hasAcceptedPrivacy()) {
            enterMainActivity();
        }
    }

    /**
     * 初始化阿里云相关服务（推送）。
     */
    private void initAliyunServices() {
        try {
            MainApplication app = (MainApplication) getApplication();
            app.initAliyunAfterPrivacyConsent();
            Log.d("PrivacyPolicyActivity", "已触发推送服务初始化");
        } catch (Exception e) {
            Log.e("PrivacyPolicyActivity", "初始化阿里云服务失败", e);
        }
    }

    /**
     * 防止用户按返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the BACK key's down event is consumed; up events and other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
