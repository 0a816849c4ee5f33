/*
 * System-notice tab: gives NoticeFragment the SYSTEM notice type and the shared
 * SystemNoticeManager instance, which drives its loading and display.
 */
package cn.ks.yun.android.fragment;

import cn.ks.yun.android.bean.SystemNoticeInfo;
import cn.ks.yun.android.biz.notice.NoticeManager;
import cn.ks.yun.android.biz.notice.NoticeType;
import cn.ks.yun.android.biz.notice.SystemNoticeManager;

public class SystemNoticeFragment extends NoticeFragment<SystemNoticeInfo> {

    @Override
    NoticeType getNoticeType() {
        return NoticeType.SYSTEM;
    }

    @Override
    NoticeManager<SystemNoticeInfo> getNoticeManager() {
        return SystemNoticeManager.getInstance();
    }
}
