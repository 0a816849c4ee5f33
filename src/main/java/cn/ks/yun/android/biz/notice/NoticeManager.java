/*
 * Shared logic for one kind of notice: it fetches notice lists from the endpoints of its
 * NoticeType, keeps two ID cursors, and reports results to observers registered on its
 * CCObservable. initialize seeds both cursors from a one-item list; popping pages through results
 * using the pop cursor, and querying pages using the query cursor as hint. Subclasses only say how
 * to read an ID from a notice. One AtomicBoolean allows a single pop run at a time across both
 * requestPop overloads.
 */
package cn.ks.yun.android.biz.notice;

import android.content.Context;
import android.text.TextUtils;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.bean.NoticeInfo;
import cn.ks.yun.android.biz.listener.CCObservable;
import cn.ks.yun.android.biz.listener.OnNoticeSynchronizeListener;
import cn.ks.yun.android.biz.net.ApiListResponsible;
import cn.ks.yun.android.biz.net.ApiResponsible;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.net.SimpleRequestHandler;
import cn.ks.yun.android.util.Callback;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NoticeManager<T extends NoticeInfo> {

    /**
     * Observers get onNoticeQueried, onNoticePopped or onNoticeRemoved through this observable.
     */
    private CCObservable<OnNoticeSynchronizeListener<T>> mQueryObservable;
    private NoticeType mNoticeType;
    /**
     * Sent as cursor for pop requests; set from the first item of each non-empty pop page and
     * raised by query results through Math.max.
     */
    private int mPopNoticeId;
    /**
     * Sent as hint when a query asks for a new page; set to the ID of the last item of each
     * non-empty query result.
     */
    private int mQueryNoticeId;
    /**
     * True while a pop run is in progress; set by compareAndSet and cleared after observers are
     * notified.
     */
    private AtomicBoolean mIsPopping;

    public NoticeManager(NoticeType type) {
        this.mIsPopping = new AtomicBoolean(false);
        this.mQueryObservable = new CCObservable<>();
        this.mNoticeType = type;
    }

    void initialize(Context context, final Callback.WithP<Boolean> callback) {
        // Both cursors are zeroed first, so a failed parse or an empty list leaves them at 0.
        mPopNoticeId = 0;
        mQueryNoticeId = 0;
        Map<String, Object> params = new HashMap<>();
        params.put("pageMax", 1);
        HttpClient.getInstance().post(context, mNoticeType.getQueryListUrl(),
                params, new SimpleRequestHandler() {
            @Override
            public void onResponse(String result, String errorCode) {
                if (!TextUtils.isEmpty(result)) {
                    // The callback gets false for an empty result string or a null parse, true
                    // otherwise; with a single item of ID 42, both cursors end at 42, overriding
                    // what parseResponse set.
                    List<T> notifyList = parseResponse(result, false);
                    if (notifyList == null) {
                        callback.onCallback(false);
                        return;
                    }
                    int maxNoticeId = 0;
                    if(!notifyList.isEmpty()){
                        maxNoticeId = getNoticeId(notifyList.get(0));
                    }
                    mPopNoticeId = maxNoticeId;
                    mQueryNoticeId = maxNoticeId;
                    callback.onCallback(true);
                } else {
                    callback.onCallback(false);
                }
            }
        });
    }

    public abstract int getNoticeId(T noticeInfo);

    public CCObservable<OnNoticeSynchronizeListener<T>> getQueryObservable() {
        return this.mQueryObservable;
    }

    public void requestIdList(final Context context){
        Map<String, Object> params = new HashMap<>();
        // Posts an empty body; on a successful reply the int array in data is passed unchanged to
        // each observer's onNoticeRemoved.
        HttpClient.getInstance().post(context, mNoticeType.getIdListUrl(), params, new SimpleRequestHandler() {
            @Override
            public void onResponse(String result, String errorCode) {
                if (result != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ApiResponsible<int[]>>(){}.getType();
                    final ApiResponsible<int[]> responsible = gson.fromJson(result, type);
                    if(responsible != null && responsible.isSuccess()){
                        mQueryObservable.notifyObservers(new CCObservable.Notifier<OnNoticeSynchronizeListener<T>>() {
                            @Override
                            public void onNotify(OnNoticeSynchronizeListener<T> observer, Object... values) {
                                observer.onNoticeRemoved((int[]) values[0]);
                            }
                        }, responsible.getData());
                    }
                }
            }
        });
    }

    public void requestPop(final Context context) {
        // compareAndSet lets only one caller start a pop; a call while one runs does nothing.
        // lazySet clears the flag after observers are told, with autoPop true in this overload.
        if (mIsPopping.compareAndSet(false, true)) {
            final List<T> notifyList = new ArrayList<>();
            popNotice(context, notifyList, new Callback() {
                @Override
                public void onCallback() {
                    notifyObservers(notifyList, true, true);
                    mIsPopping.lazySet(false);
                }
            });
        }
    }

    /**
     * Like the Context overload but shows the activity's loading view, reports with autoPop false
     * and returns whether the pop actually started.
     */
    public boolean requestPop(final BasicActivity context) {
        boolean isExecute = mIsPopping.compareAndSet(false, true);
        if (isExecute) {
            context.showLoading();
            final List<T> notifyList = new ArrayList<>();
            popNotice(context, notifyList, new Callback() {
                @Override
                public void onCallback() {
                    context.hideLoading();
                    notifyObservers(notifyList, true, false);
                    mIsPopping.lazySet(false);
                }
            });
        }
        return isExecute;
    }

    /**
     * Pages through pop results and appends each page to notifyList; a page of exactly 20 items
     * triggers another request, sent with the cursor parseResponse just moved, and the callback
     * runs once when a shorter page arrives or a request fails. For 45 results the pages hold 20,
     * 20 and 5, so three requests run before the callback.
     */
    public void popNotice(final Context context, final List<T> notifyList, final Callback completeCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put("cursor", mPopNoticeId);
        HttpClient.getInstance().post(context, mNoticeType.getPopListUrl(), params,
                (context instanceof BasicActivity) ? new RequestHandler((BasicActivity) context) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                List<T> list = parseResponse(jsonObject.toJSONString(), true);
                notifyList.addAll(list);
                if(list.size() == 20){
                    popNotice(context, notifyList, completeCallback);
                }else{
                    completeCallback.onCallback();
                }
            }

            @Override
            public void onFail(String msg) {
                completeCallback.onCallback();
            }
        }
                : new SimpleRequestHandler() {
            @Override
            public void onResponse(String result, String errorCode) {
                if(result != null){
                    List<T> list = parseResponse(result, true);
                    if(list != null){
                        notifyList.addAll(list);
                        if(list.size() == 20){
                            popNotice(context, notifyList, completeCallback);
                        }else{
                            completeCallback.onCallback();
                        }
                        return;
                    }
                }
                // 请求失败时也要结束，否则拉取状态无法复位
                completeCallback.onCallback();
            }
        });
    }

    /**
     * Without newPage no hint is sent; with it, the query cursor goes as hint. A failure still
     * notifies observers, with a null list.
     */
    public void queryNotice(final BasicActivity context, final boolean newPage) {
        Map<String, Object> params = new HashMap<>();
        if (newPage) {
            params.put("hint", mQueryNoticeId);
        }
        context.showLoading();
        HttpClient.getInstance().post(context, mNoticeType.getQueryListUrl(),
                params, new RequestHandler(context) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    context.hideLoading();
                    List<T> notifyList = parseResponse(jsonObject.toJSONString(), false);
                    notifyObservers(notifyList, false, newPage);
                }

                @Override
                public void onFail(String msg) {
                    context.hideLoading();
                    notifyObservers(null, false, newPage);
                }
        });
    }

    private List<T> parseResponse(String result, boolean isPop) {
        Gson gson = new Gson();
        Type type = mNoticeType.getParseType();
        ApiListResponsible<T> responsible = gson.fromJson(result, type);
        List<T> notifyList = null;
        // On a non-success code the result is null and no cursor moves.
        if (responsible.isSuccess()) {
            notifyList = responsible.getData();
            int length = notifyList.size();
            if (length > 0) {
                // Example: a query page with IDs 50, 48, 45 in that order sets the query cursor to
                // 45 and the pop cursor to the larger of its old value and 50; a pop page starting
                // with 60 sets the pop cursor to 60.
                if (isPop) {
                    mPopNoticeId = getNoticeId(notifyList.get(0));
                } else {
                    mQueryNoticeId = getNoticeId(notifyList.get(length - 1));
                    mPopNoticeId = Math.max(mPopNoticeId, getNoticeId(notifyList.get(0)));
                }
            }
        }
        return notifyList;
    }

    /**
     * Picks the observer callback by isPop and passes the list and newPage as the two values; for
     * pops newPage arrives as the autoPop flag.
     */
    private void notifyObservers(List<T> notifyList, boolean isPop, boolean newPage) {
        CCObservable.Notifier<OnNoticeSynchronizeListener<T>> notifier;
        if (isPop) {
            notifier = new CCObservable.Notifier<OnNoticeSynchronizeListener<T>>() {
                @Override
                public void onNotify(OnNoticeSynchronizeListener<T> observer, Object... values) {
                    observer.onNoticePopped((List<T>) values[0], (Boolean) values[1]);
                }
            };
        } else {
            notifier = new CCObservable.Notifier<OnNoticeSynchronizeListener<T>>() {
                @Override
                public void onNotify(OnNoticeSynchronizeListener<T> observer, Object... values) {
                    observer.onNoticeQueried((List<T>) values[0], (Boolean) values[1]);
                }
            };
        }
        mQueryObservable.notifyObservers(notifier, notifyList, newPage);
    }

}
