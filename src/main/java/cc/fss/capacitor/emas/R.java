package cc.fss.capacitor.emas;

/**
 * 资源引用类
 */
public final class R {
    private R() {
        // 防止实例化
    }
}
