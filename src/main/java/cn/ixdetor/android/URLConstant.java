/*
 * Builds the server paths the client calls, plus the full image and document-preview addresses. A
 * static initializer composes each path once, at class load, from a shared prefix, a version digit
 * and a service segment. Apart from PUBLIC_DOMIAN, the fields are relative paths with no scheme or
 * host. The three URL methods read the image host, session token and an https flag from stored
 * settings on every call, so they reflect whatever was saved most recently. They share the same
 * scheme choice and differ only in path and query parameters.
 */
package cn.ixdetor.android;

import android.content.Context;
import android.text.TextUtils;

import cn.ixdetor.android.utils.SPUtils;
import cn.ixdetor.android.utils.UriUtility;

import com.sybedor.log.Log;

public class URLConstant {

    /**
     * The only field holding a scheme and host; every other constant here is a path.
     */
    public static final String PUBLIC_DOMIAN;
    /**
     * Ends in "/api/v" with no digit, so each derived prefix appends its own version number:
     * ACCOUNT becomes /api/v1/account and XFILE2 becomes /api/v2/xfile.
     */
    public static final String API_HOST;

    public static final String ACCOUNT;
    public static final String ORG;
    /**
     * XFILE and XFILE2 differ only in the version digit, and endpoints are split between them
     * below. Switching a path to the other prefix points the call at a different versioned path,
     * so each prefix is part of that endpoint's address.
     */
    public static final String XFILE;
    public static final String XFILE2;

    /**
     * Private paths read only by the URL builders below; they carry no API prefix because they are
     * appended directly to the stored image host.
     */
    private static final String URI_THUMBNAIL;
    private static final String URI_OLC_DOC;

    public static final String URI_GET_MEMBER_INFO;
    public static final String URI_LOGIN;
    public static final String URI_LOGOUT;
    public static final String URI_SET_PWD;
    public static final String URI_DEPT_MIX_SEARCH;
    public static final String URI_DEPT_ALL;
    public static final String URI_GET_SPACE_INFO;
    public static final String URI_GET_ROOT_RESTRICTION;//获取单个共享文件夹类型
    public static final String URI_MOVE_SHARE;
    public static final String URI_MOVE_PRIVATE;
    public static final String URI_MOVE_SHARE_BATCH;
    public static final String URI_MOVE_PRIVATE_BATCH;

    public static final String URI_PRIVATE_RENAME;
    public static final String URI_SHARE_RENAME;

    public static final String URI_NEWFOLDER;
    public static final String URI_NEW_SHARE_FOLDER;
    public static final String URI_NEW_SHARE_ROOT_FOLDER;

    public static final String URI_DELETESELFFILE;
    public static final String URI_DELETESELFFILE_BATCH;
    public static final String URI_DELETEGROUPFILE;
    public static final String URI_DELETEGROUPFILE_BATCH;

    public static final String URI_GET_FILE_INFO;
    public static final String URI_EKP_CAGE_PAGE_LIST;
    public static final String URI_EKP_CAGE_PAGE_CONTINUE;

    public static final String URI_EKP_SHARED_ROOT_LIST;
    public static final String URI_EKP_SHARED_ROOT_CONTINUE;

    public static final String URI_EKP_SHARED_PAGE_LIST;
    public static final String URI_EKP_SHARED_PAGE_CONTINUE;

    public static final String URI_SELF_MOVE_FOLDER_LIST;
    public static final String URI_SHARE_MOVE_FOLDER_LIST;

    public static final String URI_EKP_CAGE_DIR_PAGE_LIST;
    public static final String URI_EKP_CAGE_DIR_PAGE_CONTINUE;

    public static final String URI_EKP_SHARED_DIR_PAGE_LIST;
    public static final String URI_EKP_SHARED_DIR_PAGE_CONTINUE;

    public static final String URI_FILE_UPLOAD_TINY_CREATE;
    public static final String URI_FILE_UPLOAD_TINY_EXISTS;
    public static final String URI_FILE_UPLOAD_TINY_COMMIT;

    public static final String URI_GET_ANCESTOR_LIST;

    public static final String URI_EKP_GETDOMAININFO;
    public static final String URI_EKP_SEARCH_FOLDER;

    public static final String URI_GLOBAL_SEARCH;

    public static final String URI_EKP_SUBSCRIBE;
    public static final String URI_EKP_UNSUBSCRIBE;
    public static final String URI_SUBSCRIBE_LIST;

    public static final String URI_HISTORY_LIST;
    public static final String URI_HISTORY_REMARK;
    public static final String URI_HISTORY_REVERT;
    public static final String URI_FILE_ROLE_LIST;
    public static final String URI_FILE_ROLE_VALIDATE;
    public static final String URI_FILE_LINK_URL;
    public static final String URI_FILE_INSIDE_LINK_URL;
    public static final String URI_FILE_INSIDE_LINK_VERIFY_URL;
    public static final String URI_FILE_GRANT;
    public static final String URI_FILE_DEEP_GRANT;
    public static final String URI_FILE_LOCK;
    public static final String URI_FILE_LOCK_STATUS;

    public static final String URI_SHAKEHAND;
    /**
     * Each *_V2 operation has a *_CHECK_V2 twin that is the same path plus "/check", e.g.
     * /api/v2/xfile/cage/batch/move and /api/v2/xfile/cage/batch/move/check.
     */
    public static final String URI_MOVE_CAGE_V2;
    public static final String URI_MOVE_CAGE_CHECK_V2;
    public static final String URI_MOVE_SHARE_V2;
    public static final String URI_MOVE_SHARE_CHECK_V2;
    public static final String URI_RECOVER_CAGE_V2;
    public static final String URI_RECOVER_CAGE_CHECK_V2;
    public static final String URI_RECOVER_SHARE_V2;
    public static final String URI_RECOVER_SHARE_CHECK_V2;
    public static final String URI_DELETE_CAGE_V2;
    public static final String URI_DELETE_CAGE_CHECK_V2;
    public static final String URI_DELETE_SHARE_V2;
    public static final String URI_DELETE_SHARE_CHECK_V2;
    public static final String URI_ARCHIVE_CAGE_V2;
    public static final String URI_ARCHIVE_CAGE_CHECK_V2;
    public static final String URI_ARCHIVE_SHARE_V2;
    public static final String URI_ARCHIVE_SHARE_CHECK_V2;
    public static final String URI_COPY_CAGE_V2;
    public static final String URI_COPY_CAGE_CHECK_V2;
    public static final String URI_COPY_SHARE_V2;
    public static final String URI_COPY_SHARE_CHECK_V2;


    public static final String URI_REQUEST_UPLOAD_NAME;
    public static final String URI_REQUEST_UPLOAD_CREATE;
    public static final String URI_REQUEST_UPLOAD_EXISTS;
    public static final String URI_REQUEST_UPLOAD_DIFF;

    public static final String URI_REQUEST_DOWN_DIFF;
    public static final String URI_REQUEST_UPLOAD_CONFIRM;
    public static final String URI_UPLOAD_COMMIT;
    public static final String URI_UPLOAD_ROLLBACK;
    public static final String URI_DOWNLOAD_PREPARE;
    public static final String URI_UPLOAD_BLOCK;
    public static final String URI_DOWNLOAD_BLOCK;

    public static final String URI_POP_MSG_LIST;
    public static final String URI_MSG_LIST;

    public static final String URI_GET_SERVERINFO;
    public static final String URI_GET_PLATFORM;
    public static final String URI_FEEDBACK;

    public static final String URI_REFRESH_TOKEN;
    public static final String URI_ADMIN_LOGIN_KSYUN;
    public static final String URI_ANMIN_INIT_KINGFILE;
    public static final String URI_GET_DOMIAN_SPACE_INFO;
    public static final String URI_AUTHENTICATION_STATUS;
    public static final String URI_GET_DOMAININFO;
    public static final String URI_GET_DOMAIN_CONFIG;
    public static final String URI_DOWNLOAD_LOG;

    public static final String URI_COMPANY_NOTICE_CREATE;
    public static final String URI_COMPANY_NOTICE_LIST;
    public static final String URI_COMPANY_NOTICE_POP_LIST;
    public static final String URI_COMPANY_NOTICE_READ;
    public static final String URI_COMPANY_NOTICE_ID_LIST;

    public static final String URI_SYSTEM_NOTICE_LIST;
    public static final String URI_SYSTEM_NOTICE_POP_LIST;
    public static final String URI_SYSTEM_NOTICE_READ;
    public static final String URI_SYSTEM_NOTICE_ID_LIST;

    public static final String URI_BIND_DEVICE;
    public static final String URI_SCAN_AUTH;
    public static final String URI_SCAN_AUTH_RESULT;
    public static final String URI_GET_BIND_EMAIL;
    public static final String URI_BIND_EMAIL_SEND;

    static {

        PUBLIC_DOMIAN = "https://cloud-disk.example";

        API_HOST = "/api/v";
        // Assignment order matters here: each derived path reads a prefix assigned earlier in this
        // block, so ACCOUNT, ORG, XFILE and XFILE2 must stay above their users. Example: ACCOUNT
        // is "/api/v1/account", so URI_LOGIN becomes "/api/v1/account/login".
        ACCOUNT = API_HOST + "1/account";
        ORG = API_HOST + "1/org";
        XFILE = API_HOST + "1/xfile";
        XFILE2 = API_HOST + "2/xfile";

        URI_THUMBNAIL = "/image/view";
        URI_OLC_DOC = "/doc/view";

        URI_GET_MEMBER_INFO = ACCOUNT + "/info";
        URI_LOGIN = ACCOUNT + "/login";
        URI_LOGOUT = ACCOUNT + "/logout";
        URI_SET_PWD = ACCOUNT + "/password/set";
        URI_DEPT_MIX_SEARCH = ORG + "/dept/mixed/search";
        URI_DEPT_ALL = ORG + "/dept/all";
        URI_GET_SPACE_INFO = ORG + "/staff/space/info";
        URI_GET_ROOT_RESTRICTION = ORG + "/domain/share/root/xstaff/restriction/detail";
        URI_MOVE_SHARE = XFILE + "/share/move";
        URI_MOVE_PRIVATE = XFILE + "/cage/move";
        URI_MOVE_SHARE_BATCH = XFILE + "/share/batch/move";
        URI_MOVE_PRIVATE_BATCH = XFILE + "/cage/batch/move";

        URI_PRIVATE_RENAME = XFILE + "/cage/rename";
        URI_SHARE_RENAME = XFILE + "/share/rename";

        URI_NEWFOLDER = XFILE + "/dir/cage/create";
        URI_NEW_SHARE_FOLDER = XFILE + "/dir/share/create";
        URI_NEW_SHARE_ROOT_FOLDER = XFILE + "/dir/share/root/create";

        URI_DELETESELFFILE = XFILE + "/cage/archive";
        URI_DELETESELFFILE_BATCH = XFILE + "/cage/batch/archive";
        URI_DELETEGROUPFILE = XFILE + "/share/archive";
        URI_DELETEGROUPFILE_BATCH = XFILE + "/share/batch/archive";

        URI_GET_FILE_INFO = XFILE + "/info";
        // Most v2 listing paths come in pairs: a list path and the same path plus "/continue",
        // e.g. /api/v2/xfile/dir/cage/page/list and /api/v2/xfile/dir/cage/page/list/continue.
        URI_EKP_CAGE_PAGE_LIST = XFILE2 + "/dir/cage/page/list";
        URI_EKP_CAGE_PAGE_CONTINUE = XFILE2 + "/dir/cage/page/list/continue";

        URI_EKP_SHARED_ROOT_LIST = XFILE2 + "/dir/share/root/list";//用户的共享文件夹列表
        URI_EKP_SHARED_ROOT_CONTINUE = XFILE2 + "/dir/share/root/list/continue";

        URI_EKP_SHARED_PAGE_LIST = XFILE2 + "/dir/share/page/list";
        URI_EKP_SHARED_PAGE_CONTINUE = XFILE2 + "/dir/share/page/list/continue";

        URI_SELF_MOVE_FOLDER_LIST = XFILE + "/dir/cage/dir/list";
        URI_SHARE_MOVE_FOLDER_LIST = XFILE + "/dir/share/dir/list";

        URI_EKP_CAGE_DIR_PAGE_LIST = XFILE2 + "/dir/cage/dir/page/list";
        URI_EKP_CAGE_DIR_PAGE_CONTINUE = XFILE2 + "/dir/cage/dir/page/list/continue";

        URI_EKP_SHARED_DIR_PAGE_LIST = XFILE2 + "/dir/share/dir/page/list";
        URI_EKP_SHARED_DIR_PAGE_CONTINUE = XFILE2 + "/dir/share/dir/page/list/continue";

        URI_FILE_UPLOAD_TINY_CREATE = XFILE + "/file/tiny/upload/create";
        URI_FILE_UPLOAD_TINY_EXISTS = XFILE + "/file/tiny/upload/exists";
        URI_FILE_UPLOAD_TINY_COMMIT = XFILE + "/file/tiny/upload/commit";
        URI_GET_ANCESTOR_LIST = XFILE + "/ancestor/list";

        URI_EKP_GETDOMAININFO = XFILE + "/getDomainInfo";//取域的配置文件
        URI_EKP_SEARCH_FOLDER = XFILE + "/level/search";

        URI_GLOBAL_SEARCH=XFILE+"/global/search";
        URI_EKP_SUBSCRIBE = XFILE + "/subscribe";//订阅
        URI_EKP_UNSUBSCRIBE = XFILE + "/unsubscribe";//取消订阅
        URI_SUBSCRIBE_LIST = XFILE + "/subscribe/list";//订阅列表

        URI_HISTORY_LIST = XFILE + "/file/history/list";
        URI_HISTORY_REMARK = XFILE + "/file/history/remark";
        URI_HISTORY_REVERT = XFILE + "/file/history/revert";
        URI_FILE_ROLE_LIST = XFILE + "/dir/share/role/list";
        URI_FILE_ROLE_VALIDATE = XFILE + "/dir/share/role/validate";
        URI_FILE_LINK_URL = XFILE + "/link/create";
        URI_FILE_INSIDE_LINK_URL = XFILE + "/insidelink/create";
        URI_FILE_INSIDE_LINK_VERIFY_URL = XFILE + "/insidelink/verify";

        URI_FILE_GRANT = XFILE + "/dir/share/role/grant";
        URI_FILE_DEEP_GRANT = XFILE + "/dir/share/role/deep/grant";
        URI_FILE_LOCK = XFILE + "/lock";
        URI_FILE_LOCK_STATUS = XFILE + "/lock/status";

        URI_SHAKEHAND =XFILE2 + "/file/transfer/shakehand";
        URI_MOVE_CAGE_V2=XFILE2+"/cage/batch/move";
        URI_MOVE_CAGE_CHECK_V2=XFILE2+"/cage/batch/move/check";
        URI_MOVE_SHARE_V2=XFILE2+"/share/batch/move";
        URI_MOVE_SHARE_CHECK_V2=XFILE2+"/share/batch/move/check";
        URI_RECOVER_CAGE_V2=XFILE2+"/cage/recover";
        URI_RECOVER_CAGE_CHECK_V2=XFILE2+"/cage/recover/check";
        URI_RECOVER_SHARE_V2=XFILE2+"/share/recover";
        URI_RECOVER_SHARE_CHECK_V2=XFILE2+"/share/recover/check";
        URI_DELETE_CAGE_V2=XFILE2+"/cage/delete";
        URI_DELETE_CAGE_CHECK_V2=XFILE2+"/cage/delete/check";
        URI_DELETE_SHARE_V2=XFILE2+"/share/delete";
        URI_DELETE_SHARE_CHECK_V2=XFILE2+"/share/delete/check";
        URI_ARCHIVE_CAGE_V2=XFILE2+"/cage/batch/archive";
        URI_ARCHIVE_CAGE_CHECK_V2=XFILE2+"/cage/batch/archive/check";
        URI_ARCHIVE_SHARE_V2=XFILE2+"/share/batch/archive";
        URI_ARCHIVE_SHARE_CHECK_V2=XFILE2+"/share/batch/archive/check";
        URI_COPY_CAGE_V2=XFILE2+"/cage/file/batch/copy";
        URI_COPY_CAGE_CHECK_V2=XFILE2+"/cage/file/batch/copy/check";
        URI_COPY_SHARE_V2=XFILE2+"/share/file/batch/copy";
        URI_COPY_SHARE_CHECK_V2=XFILE2+"/share/file/batch/copy/check";

        URI_REQUEST_UPLOAD_NAME = XFILE + "/level/match";//请求上传文件命名校验
        URI_REQUEST_UPLOAD_CREATE = XFILE2 + "/file/upload/create";
        URI_REQUEST_UPLOAD_EXISTS = XFILE2 + "/file/upload/exists";
        URI_REQUEST_UPLOAD_DIFF = XFILE2 + "/file/upload/diff";
        URI_REQUEST_DOWN_DIFF = XFILE2 + "/file/download/diff";
        URI_REQUEST_UPLOAD_CONFIRM = XFILE2 + "/file/block/upload/confirm";
        URI_UPLOAD_COMMIT = XFILE2 + "/file/upload/commit";
        URI_UPLOAD_ROLLBACK = XFILE2 + "/file/upload/rollback";
        URI_DOWNLOAD_PREPARE = XFILE2 + "/file/download/prepare";
        // The block transfer paths use the v1 XFILE prefix even though the create, diff, commit
        // and prepare steps around them use XFILE2, giving /api/v1/xfile/file/block/upload.
        URI_UPLOAD_BLOCK = XFILE + "/file/block/upload";
        URI_DOWNLOAD_BLOCK = XFILE + "/file/block/download";
        // These paths build the version from API_HOST plus a literal digit instead of a shared
        // prefix, e.g. /api/v1/message/pop/list; the "2" on the server-info line yields
        // /api/v2/server/info.
        URI_POP_MSG_LIST = API_HOST + "1" + "/message/pop/list";
        URI_MSG_LIST = API_HOST + "1" + "/message/list";
        URI_GET_SERVERINFO = API_HOST + "2" + "/server/info";//获取服务器信息

        // These paths, and several account paths below, are stored without any /api/vN segment.
        URI_GET_PLATFORM = "/platform/config";
        URI_FEEDBACK = "/feedback/commit";

        // Reads through the qualified name URLConstant.ACCOUNT escape Java's definite-assignment
        // check. If such a line were moved above ACCOUNT's assignment, it would still compile, and
        // the path would start with "null", e.g. "null/auth/refresh_token".
        URI_REFRESH_TOKEN = URLConstant.ACCOUNT + "/auth/refresh_token";
        URI_ADMIN_LOGIN_KSYUN = "/account/ksyunlogin";
        URI_ANMIN_INIT_KINGFILE = "/account/ksyuninitkingfile";
        URI_GET_DOMIAN_SPACE_INFO = ORG + "/domain/space/info";
        URI_AUTHENTICATION_STATUS = "/account/basicinfo";
        URI_GET_DOMAININFO = ORG + "/domain/info";
        URI_GET_DOMAIN_CONFIG = ORG + "/domain/config/detail";
        URI_DOWNLOAD_LOG = API_HOST + "1" + "/logger/collect/download";//下载日志

        // The broadcast and announce groups mirror each other, each with list, pop/list, read and
        // id/list under its own segment.
        URI_COMPANY_NOTICE_CREATE = API_HOST + "1" + "/broadcast/create";//创建广播消息推送
        URI_COMPANY_NOTICE_LIST = API_HOST + "1" + "/broadcast/list";//获取广播消息列表
        URI_COMPANY_NOTICE_POP_LIST = API_HOST + "1" + "/broadcast/pop/list";//获取未读广播消息列表
        URI_COMPANY_NOTICE_READ = API_HOST + "1" + "/broadcast/read";//保存广播消息已经读取过的id
        URI_COMPANY_NOTICE_ID_LIST = API_HOST + "1" + "/broadcast/id/list";//获取广播消息已经读过的id列表

        URI_SYSTEM_NOTICE_LIST = API_HOST + "1" + "/announce/list";//获取系统通知列表
        URI_SYSTEM_NOTICE_POP_LIST = API_HOST + "1" + "/announce/pop/list";//获取未读系统消息列表
        URI_SYSTEM_NOTICE_READ = API_HOST + "1" + "/announce/read";//保存系统消息已经读取过的id
        URI_SYSTEM_NOTICE_ID_LIST = API_HOST + "1" + "/announce/id/list";//获取系统消息已经读过的id列表

        URI_BIND_DEVICE = URLConstant.ACCOUNT + "/dual/factor/device/bind";
        URI_SCAN_AUTH = URLConstant.ACCOUNT + "/dual/factor/auth";
        URI_SCAN_AUTH_RESULT = URLConstant.ACCOUNT + "/dual/factor/polling/auth/notify";
        URI_GET_BIND_EMAIL = URLConstant.ACCOUNT + "/dual/factor/bind/email/view";
        URI_BIND_EMAIL_SEND = URLConstant.ACCOUNT + "/dual/factor/bind/device/token/email/send";
    }

    /**
     * 文件缩略图 url
     */
    public static String getThubmUrl(Context context, long xid, long fileVer) {
        // Each value is read fresh on every call with "" passed as the default, so a missing entry
        // leaves that part of the URL empty.
        String img_url = (String) SPUtils.get(context, "img_url", "");
        String token = (String) SPUtils.get(context, "token", "");
        StringBuilder uriBuilder;
        String isHttps = (String) SPUtils.get(context, "is_https", "");
        // Only the exact string "1" selects https; TextUtils.equals accepts null, so an absent,
        // empty or other flag value falls back to http.
        if (TextUtils.equals(isHttps, "1")) {
            uriBuilder = new StringBuilder("https:");

        } else {
            uriBuilder = new StringBuilder("http:");

        }

        // The scheme is written as just "https:" or "http:" with no slashes. The stored img_url
        // must therefore begin with "//" followed by the host for the result to be a well-formed
        // absolute URL.
        uriBuilder.append(img_url).append(URI_THUMBNAIL);
        uriBuilder.append("?token=").append(token);
        uriBuilder.append("&xid=").append(xid);
        // Requests a fixed 88 by 88 size; for xid 42 the URL ends with &xid=42&height=88&width=88.
        uriBuilder.append("&height=").append(88);
        uriBuilder.append("&width=").append(88);

        return uriBuilder.toString();
    }

    /**
     * Uses the same scheme, host and token handling and the same image path as getThubmUrl. It
     * asks for 600 high by 800 wide and appends the user agent from UriUtility as the agent
     * parameter, so the returned string contains the session token.
     */
    public static String getBigImgUrl(Context context, long xid, long fileVer) {
        String img_url = (String) SPUtils.get(context, "img_url", "");
        String token = (String) SPUtils.get(context, "token", "");
        StringBuilder uriBuilder;
        String isHttps = (String) SPUtils.get(context, "is_https", "");
        if (TextUtils.equals(isHttps, "1")) {
            uriBuilder = new StringBuilder("https:");

        } else {
            uriBuilder = new StringBuilder("http:");

        }

        uriBuilder.append(img_url).append(URI_THUMBNAIL);
        uriBuilder.append("?token=").append(token);
        uriBuilder.append("&xid=").append(xid);
        uriBuilder.append("&height=").append(600);
        uriBuilder.append("&width=").append(800);
        uriBuilder.append("&agent=").append(UriUtility.getUserAgent(context));

        // the URL carries the session token, so only the file id is logged
        Log.i("ksc", "getBigImgUrl:xid=" + xid);
        return uriBuilder.toString();
    }

    /**
     * 文档在线预览
     */
    public static String getDocUrl(Context context, long xid, long fileVer) {
        String img_url = (String) SPUtils.get(context, "img_url", "");
        String token = (String) SPUtils.get(context, "token", "");
        StringBuilder uriBuilder;
        String isHttps = (String) SPUtils.get(context, "is_https", "");
        // Same scheme rule as the image builders: any flag value but "1" yields http.
        if (TextUtils.equals(isHttps, "1")) {
            uriBuilder = new StringBuilder("https:");

        } else {
            uriBuilder = new StringBuilder("http:");

        }

        // Targets the document preview path, and unlike the image builders it passes fileVer, so
        // each version gets its own address: xid 7 with version 3 gives
        // ...&xid=7&fileVer=3&agent=....
        uriBuilder.append(img_url).append(URI_OLC_DOC);
        uriBuilder.append("?token=").append(token);
        uriBuilder.append("&xid=").append(xid);
        uriBuilder.append("&fileVer=").append(fileVer);
        uriBuilder.append("&agent=").append(UriUtility.getUserAgent(context));

        // the URL carries the session token, so only the file id is logged
        Log.i("ksc", "getDocUrl:xid=" + xid);
        return uriBuilder.toString();
    }
}
