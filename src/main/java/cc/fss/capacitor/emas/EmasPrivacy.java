package cc.fss.capacitor.emas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * EMAS 隐私协议状态管理
 *
 * 提供隐私协议授权状态的读取接口，供 EmasPlugin 判断是否已同意。
 * 授权状态由宿主 App 通过直接操作 SharedPreferences 写入。
 *
 * SharedPreferences 文件名：{@code privacy_prefs}
 * 键名：{@code privacy_accepted}（true=已同意，false=尚未授权）
 */
public final class EmasPrivacy {

    /** SharedPreferences 文件名 */
    public static final String PREFS_NAME = "privacy_prefs";

    /** 存储授权状态的键：true = 已同意，false = 尚未授权 */
    public static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    private EmasPrivacy() {
        // 工具类，禁止实例化
    }

    // ─── 查询授权状态 ─────────────────────────────────────────────────────

    /**
     * 检查用户是否已同意隐私协议。
     *
     *   - SharedPreferences 中 privacy_accepted == true → 已授权，返回 true
     *   - 不存在或非 true → 未授权，返回 false
     *
     * @param context Android Context（内部使用 ApplicationContext）
     * @return true = 已授权，false = 未授权
     */
    public static boolean isAccepted(Context context) {
        // Uses the application context so that any Context, such as an Activity, reads the same
        // preferences file.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to false, so consent must be written explicitly. A non-boolean
        // value stored under this key throws ClassCastException instead of returning false.
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

}
