/*
 * Callbacks a notice manager sends to observers after listing, popping or syncing notice IDs.
 */
package cn.ks.yun.android.biz.listener;

import java.util.List;

public interface OnNoticeSynchronizeListener<T> {

    void onNoticeQueried(List<T> notices, boolean newPage);

    void onNoticePopped(List<T> notices, boolean autoPop);

    void onNoticeRemoved(int[] noticeIds);

}
