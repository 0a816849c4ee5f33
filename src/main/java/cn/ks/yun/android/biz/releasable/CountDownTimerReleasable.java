/*
 * Wraps a CountDownTimer so that notifyRelease cancels it, stopping any further tick or finish
 * callbacks.
 */
package cn.ks.yun.android.biz.releasable;

import android.os.CountDownTimer;

/**
 * 标题：处理CountDownTimer的释放</br>
 * 功能：释放时取消该CountDownTimer</br>
 */
public class CountDownTimerReleasable extends AutoReleasable<CountDownTimer> {

    public CountDownTimerReleasable(CountDownTimer releasable) {
        super(releasable);
    }

    @Override
    protected void onRelease(CountDownTimer releasable) {
        releasable.cancel();
    }
}
