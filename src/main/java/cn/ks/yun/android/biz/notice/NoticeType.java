/*
 * Enumerates the two notice kinds, system and company, each bundling the list, pop-list, read and
 * id-list request URLs with the request key that carries a notice id when marking it read and the
 * Gson type for parsing list responses. A manager such as SystemNoticeManager hands one constant
 * to the NoticeManager constructor, and the getters return the stored values unchanged.
 */
package cn.ks.yun.android.biz.notice;

import cn.ks.yun.android.bean.CompanyNoticeInfo;
import cn.ks.yun.android.bean.SystemNoticeInfo;
import cn.ks.yun.android.biz.net.ApiListResponsible;
import cn.ixdetor.android.URLConstant;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 公司公告和系统公告的常量类，保存着请求url
 *
 */
public enum NoticeType {
    /**
     * 系统公告的常量
     */
    SYSTEM(URLConstant.URI_SYSTEM_NOTICE_LIST, URLConstant.URI_SYSTEM_NOTICE_POP_LIST, URLConstant.URI_SYSTEM_NOTICE_READ,URLConstant.URI_SYSTEM_NOTICE_ID_LIST,
            "announceId", new TypeToken<ApiListResponsible<SystemNoticeInfo>>() {
    }.getType()),

    /**
     * 公司公告通知的常量
     */
    COMPANY(URLConstant.URI_COMPANY_NOTICE_LIST, URLConstant.URI_COMPANY_NOTICE_POP_LIST, URLConstant.URI_COMPANY_NOTICE_READ ,URLConstant.URI_COMPANY_NOTICE_ID_LIST,
            "broadcastId", new TypeToken<ApiListResponsible<CompanyNoticeInfo>>() {
    }.getType());

    /**
     * 查询所有公告的请求URL
     */
    private String mQueryListUrl;
    /**
     * 查询最新公告的请求URL
     */
    private String mPopListUrl;
    /**
     * 已读公告的请求URL
     */
    private String mReadUrl;
    /**
     * 获得公告ID列表的请求URL
     */
    private String mIdListUrl;
    /**
     * 已读公告请求中公告ID所对应的KEY
     */
    private String mReadKey;
    /**
     * 解析返回的数据的类型
     */
    private Type mParseType;

    /**
     * Each constant is built once when the enum loads; the anonymous TypeToken subclass keeps the
     * generic element type (SystemNoticeInfo or CompanyNoticeInfo), so the parse type is not
     * erased to a raw ApiListResponsible.
     */
    NoticeType(String queryListUrl, String popListUrl, String readUrl,String idListUrl, String readKey, Type parseType) {
        mQueryListUrl = queryListUrl;
        mPopListUrl = popListUrl;
        mReadUrl = readUrl;
        mIdListUrl = idListUrl;
        mReadKey = readKey;
        mParseType = parseType;
    }

    public String getQueryListUrl() {
        return mQueryListUrl;
    }

    public String getPopListUrl() {
        return mPopListUrl;
    }

    public String getReadUrl() {
        return mReadUrl;
    }

    public String getIdListUrl() {
        return mIdListUrl;
    }

    public String getReadKey() {
        return mReadKey;
    }

    public Type getParseType() {
        return mParseType;
    }
}
