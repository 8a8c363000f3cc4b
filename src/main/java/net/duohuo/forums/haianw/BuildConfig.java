package net.duohuo.forums.haianw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
