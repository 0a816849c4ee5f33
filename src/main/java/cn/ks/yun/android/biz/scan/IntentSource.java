/*
 * Lists the possible sources of a scan request, with NONE meaning no source.
 */
package cn.ks.yun.android.biz.scan;

/**
 * 标题: 意图来源</br>
 * 功能:IntentSource表示给出关于扫描起因的意图信息</br>
 */
 enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
