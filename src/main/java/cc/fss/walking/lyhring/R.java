package cc.fss.walking.lyhring;

public final class R {
  private R() {}
}
