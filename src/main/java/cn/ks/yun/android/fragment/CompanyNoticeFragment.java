/*
 * Binds the generic notice fragment to company notices by returning the COMPANY notice type and
 * the shared CompanyNoticeManager instance that handles CompanyNoticeInfo items.
 */
package cn.ks.yun.android.fragment;

import cn.ks.yun.android.bean.CompanyNoticeInfo;
import cn.ks.yun.android.biz.notice.CompanyNoticeManager;
import cn.ks.yun.android.biz.notice.NoticeManager;
import cn.ks.yun.android.biz.notice.NoticeType;

public class CompanyNoticeFragment extends NoticeFragment<CompanyNoticeInfo>{

    @Override
    NoticeType getNoticeType() {
        return NoticeType.COMPANY;
    }

    @Override
    NoticeManager<CompanyNoticeInfo> getNoticeManager() {
        return CompanyNoticeManager.getInstance();
    }

}
