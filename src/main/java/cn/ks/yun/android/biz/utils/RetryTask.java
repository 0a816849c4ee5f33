/*
 * Retries an abstract operation until it succeeds or the retry budget runs out, then reports true
 * or false once through a callback. A subclass starts the operation in run() and, when a result
 * arrives, passes it to handleResult, which asks needRetry whether to try again. Each retry blocks
 * the calling thread for a delay that grows by mPeriodDelay * mDelayFactor every time. With
 * mNextDelay starting at 0 and a 300 ms step, the waits are 300, 600, 900 ms and so on.
 */
package cn.ks.yun.android.biz.utils;

import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.L;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RetryTask<T> {

    //原始延迟
    private long mPeriod;

    //当前延迟
    private long mNextDelay;

    //每次重试的延迟
    private long mPeriodDelay;

    /**
     * Scales each delay step. At 1 the delays grow linearly.
     */
    private float mDelayFactor = 1f;

    /**
     * Retries left. After the tenth retry, about 11 s of delays with 200 ms steps, the task gives
     * up and reports false.
     */
    private AtomicInteger mRetryTimes = new AtomicInteger(10);

    /**
     * Set by start before the first run, and may be null, in which case outcomes are dropped.
     */
    private Callback.WithP<Boolean> mCallback;

    public RetryTask(long period, long periodDelay) {
        this.mPeriod = period;
        this.mPeriodDelay = periodDelay;
    }

    public void start(Callback.WithP<Boolean> callback) {
        this.mCallback = callback;
        run();
    }

    public void handleResult(T res) {
        try {
            if (needRetry(res)) {
                // The budget starts at 10. Values 10 down to 1 each allow one more try, and only
                // reading 0 ends with false.
                if (mRetryTimes.getAndDecrement() != 0) {
                    mNextDelay = (long) (mNextDelay + mPeriodDelay * mDelayFactor);
                    if (mNextDelay > 0) {
                        sleepThread(mNextDelay);
                    }
                    // Any exception thrown from needRetry, the sleep step or run() lands in the
                    // catch below and reports false.
                    run();
                } else {
                    if (mCallback != null) {
                        mCallback.onCallback(false);
                    }
                }
            } else {
                if (mCallback != null) {
                    mCallback.onCallback(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onCallback(false);
            }
        }

    }

    private void sleepThread(long delay) {
        try {
            L.e("sleep", "delay" + delay);
            // An interrupt only prints its trace, so the retry runs at once instead of after the
            // full delay.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public abstract void run();

    public abstract boolean needRetry(T res);
}
