/*
 * Singleton notice manager for company notices; the holder class creates the instance on the first
 * getInstance call, and each notice is identified by its broadcast ID.
 */
package cn.ks.yun.android.biz.notice;

import cn.ks.yun.android.bean.CompanyNoticeInfo;

public class CompanyNoticeManager extends NoticeManager<CompanyNoticeInfo> {

    private static class InstanceContext {
        private static final CompanyNoticeManager instanceObject = new CompanyNoticeManager();
    }

    public static CompanyNoticeManager getInstance(){
        return InstanceContext.instanceObject;
    }

    private CompanyNoticeManager() {
        super(NoticeType.COMPANY);
    }

    @Override
    public int getNoticeId(CompanyNoticeInfo noticeInfo) {
        return noticeInfo.getBroadcastId();
    }

}
