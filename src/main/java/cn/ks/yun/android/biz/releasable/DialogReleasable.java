/*
 * Wraps a Dialog so that notifyRelease dismisses it if it is still on screen.
 */
package cn.ks.yun.android.biz.releasable;

import android.app.Dialog;

/**
 * 标题：处理Dialog的泄露</br>
 * 功能：释放时如果Dialog还在显示则将其dismiss掉</br>
 */
public class DialogReleasable extends AutoReleasable<Dialog> {
    /**
     * 实例化
     * @param releasable Dialog实例
     */
    public DialogReleasable(Dialog releasable) {
        super(releasable);
    }

    /**
     * 在此判断Dialog是否还在显示，如果是则dismiss掉
     */
    @Override
    protected void onRelease(final Dialog releasable) {
        // The isShowing check makes a dialog the user already closed a no-op on release.
        if (releasable.isShowing()) {
            releasable.dismiss();
        }
    }
}
