/*
 * Wraps a java.util.Timer so that notifyRelease cancels it, discarding its scheduled tasks.
 */
package cn.ks.yun.android.biz.releasable;

import java.util.Timer;

/**
 * 标题：处理timer的泄露</br>
 * 功能：释放时取消该Timer</br>
 */
public class TimerReleasable extends AutoReleasable<Timer> {
    public TimerReleasable(Timer releasable) {
        super(releasable);
    }

    @Override
    protected void onRelease(final Timer releasable) {
        releasable.cancel();
    }
}
