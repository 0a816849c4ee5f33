package cn.ixdetor.android.kss;

/**
 * Whether a path query's cursor watches for changes: NORMAL for callers outside the provider,
 * NOT_DO never, FORCE always.
 */
public enum NotifyMode {
    NORMAL, NOT_DO, FORCE
}
