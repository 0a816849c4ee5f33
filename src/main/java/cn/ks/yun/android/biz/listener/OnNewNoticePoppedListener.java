/*
 * Adapter over the notice sync listener that ignores query and removal events and reports only
 * automatic pops that brought at least one notice.
 */
package cn.ks.yun.android.biz.listener;

import java.util.List;

public abstract class OnNewNoticePoppedListener implements OnNoticeSynchronizeListener {

    @Override
    public void onNoticeQueried(List notices, boolean newPage) {
        // Do nothing
    }

    @Override
    public void onNoticePopped(List notices, boolean autoPop) {
        if(autoPop && notices != null && !notices.isEmpty()){
            onNewNoticePopped();
        }
    }

    @Override
    public void onNoticeRemoved(int[] noticeIds) {

    }

    public abstract void onNewNoticePopped();

}
