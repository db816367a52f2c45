package cc.fss.walking.exercise;

public final class R {
    private R() {}
}
