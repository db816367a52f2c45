package com.aliyun.emas.apm.keyvalue;

/**
 * A custom key set through Apm.setCustomKey; also the payload of the event published for it.
 */
public final class CustomKeyValue {
    private final String key;
    private final String value;

    /**
     * Both fields are kept as given; null is not rejected here.
     */
    public CustomKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
