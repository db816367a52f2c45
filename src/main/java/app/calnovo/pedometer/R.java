package app.calnovo.pedometer;

public final class R {
    private R() {}
}
