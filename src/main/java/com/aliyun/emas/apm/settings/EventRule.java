/*
 * Base rule that holds an event code, an on/off flag and a sample rate; SettingsParser sets all
 * three after any transform has built the subclass.
 */
package com.aliyun.emas.apm.settings;

/**
 * 一个事件的采样规则：是否开启与采样率（0 到 1）。子类携带各事件自己的参数。
 */
public class EventRule {
    private String eventCode;
    private boolean enable;
    /**
     * Defaults to 1.0, the same fallback the parser uses when sampleRate is absent.
     */
    private double sampleRate = 1.0;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }
}
