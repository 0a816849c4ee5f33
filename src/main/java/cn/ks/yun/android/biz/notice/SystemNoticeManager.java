/*
 * Provides the single system-notice manager, bound to NoticeType.SYSTEM, which takes each notice's
 * id from the entity's announce id.
 */
package cn.ks.yun.android.biz.notice;

import cn.ks.yun.android.bean.SystemNoticeInfo;

/**
 * 标题：系统公告通知类</br>
 * 功能：统一管理系统公告</br>
 * 说明：请调用{@link SystemNoticeManager#getInstance()}获得实例</br>
 *
 */
public class SystemNoticeManager extends NoticeManager<SystemNoticeInfo> {

    /**
     * 获得实例
     * @return 系统公告通知类的实例
     */
    public static SystemNoticeManager getInstance() {
        // The nested holder class loads only on the first call, so the JVM creates the instance
        // exactly once and its class initialization guards concurrent first calls without explicit
        // locking.
        return InstanceContext.instanceObject;
    }

    private SystemNoticeManager() {
        super(NoticeType.SYSTEM);
    }

    /**
     * 获得公告的id
     * @param entity 公告实体类
     * @return 公告id
     */
    @Override
    public int getNoticeId(SystemNoticeInfo entity) {
        return entity.getAnnounceId();
    }

    private static class InstanceContext {
        private static final SystemNoticeManager instanceObject = new SystemNoticeManager();
    }
}
