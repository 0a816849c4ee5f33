/*
 * Keeps a map of per-key float samples and a recording duration, kept within a fixed range.
 */
package cn.ixdetor.android.http;

import android.util.SparseArray;

import java.util.HashMap;

public class KscSpeedManager {
    private final HashMap<String, SparseArray<Float>> mRecordMap;
    private final int mRecodeDuration;
    private long mLatestEraseTime;

    KscSpeedManager(int recodeDuration) {
        mLatestEraseTime = 0;
        mRecordMap = new HashMap<String, SparseArray<Float>>();
        recodeDuration = recodeDuration < 0 ? 600 : recodeDuration;
        // Negative input becomes 600, and the result is clamped to the range 300 to 3600. For
        // example, 10 gives 300 and 7200 gives 3600.
        mRecodeDuration = Math.min(60 * 60, Math.max(5 * 60, recodeDuration));
    }
}
