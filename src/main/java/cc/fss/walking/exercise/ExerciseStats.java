package cc.fss.walking.exercise;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动统计数据（前台服务维护，插件读取/广播/快照）
 * 单位：distance 米，duration 秒，calories 千卡，pace 秒/公里，stepFrequency 步/分钟，stepStride 米，
 * gpsAccuracy 米（-1 表示无定位），gpsSignal 0 无 / 1 弱 / 2 中 / 3 强，时间戳均为毫秒。
 */
public class ExerciseStats {
    public double distance;
    public long duration;
    public double calories;
    public double pace;
    public double stepFrequency;
    public double stepStride;
    public double gpsAccuracy = -1;
    public int gpsSignal;

    // 早操验证
    public boolean requiresVerification;
    public double verificationProb;
    public long verificationRequiredAt;
    public long verificationTimeoutAt;
    public boolean isVerificationTimeout;
    public boolean isVerificationTimeoutConfirmed;
    public int verificationTimeoutCountdown;
    public boolean isVerificationRequiredNotified;
    public long verificationRequiredNotifiedAt;
    public long verificationTime;
    public Boolean verificationResult;
    public String verificationFailureReason;

    public boolean isStudentMode;
    public Integer exerciseType;
    public String verificationPhoto;

    public List<MinuteStats> minuteStats = new ArrayList<>();
    public List<LocationPoint> locationHistory = new ArrayList<>();

    /** 每分钟统计：timestamp 为该分钟开始时间，pace 秒/公里，frequency 步/分钟，stride 米，speed 米/秒 */
    public static class MinuteStats {
        public long timestamp;
        public int steps;
        public double distance;
        public double pace;
        public double frequency;
        public double stride;
        public double speed;
    }

    /** 轨迹点 */
    public static class LocationPoint {
        public double latitude;
        public double longitude;
        public long timestamp;
        public double speed;
        public boolean isMock;

        public LocationPoint(double latitude, double longitude, long timestamp, double speed, boolean isMock) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
            this.speed = speed;
            this.isMock = isMock;
        }
    }
}
