package com.aliyun.emas.apm.keyvalue;

import java.util.List;

/**
 * Example: setting a=1, then b=2, then a=3 yields [a=3, b=2].
 */
public interface CustomKeyValueProvider {
    /**
     * The keys set so far (latest value per key, in the order first set), so a component created
     * later can replay them.
     */
    List<CustomKeyValue> getCachedCustomKeyValues();
}
