package cn.ks.yun.android.util;

/**
 * The app's name for the connectivity checks of cn.sybedor.android.utils.NetworkHelpers, which
 * does the work.
 */
public class NetworkHelpers extends cn.sybedor.android.utils.NetworkHelpers {
}
