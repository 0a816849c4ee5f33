package cn.ixdetor.android.kss;

/**
 * Which entries a path query returns.
 */
public enum NodeKind {
    ALL, FOLDER, FILE
}
