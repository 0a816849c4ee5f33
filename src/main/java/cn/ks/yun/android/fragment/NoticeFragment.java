package cn.ks.yun.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.NoticeInfo;
import cn.ks.yun.android.biz.listener.OnNoticeSynchronizeListener;
import cn.ks.yun.android.biz.notice.NoticeDetailActivity;
import cn.ks.yun.android.biz.notice.NoticeManager;
import cn.ks.yun.android.biz.notice.NoticeType;
import cn.ks.yun.widget.ScrollToEndListener;
import cn.ks.yun.widget.adapter.NoticeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the notices of one kind, newest first. The first page loads when the list is created,
 * scrolling to the end loads the next page, and pulling down fetches notices issued since. A tap
 * opens the notice; once it has been read there the list is reloaded to show its new state.
 */
public abstract class NoticeFragment<T extends NoticeInfo> extends BaseFragment
        implements OnNoticeSynchronizeListener<T> {

    private static final int REQUEST_READ_NOTICE = 1;

    /**
     * The adapter holds this same instance, so it is only changed in place.
     */
    private List<T> mNotices = new ArrayList<>();

    private NoticeAdapter<T> mAdapter;

    private SwipeRefreshLayout mRefreshLayout;

    abstract NoticeType getNoticeType();

    abstract NoticeManager<T> getNoticeManager();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        addAutoReleaseObservable(this, getNoticeManager().getQueryObservable());
        initData();
    }

    private void initView() {
        ListView listView = findViewById(R.id.v_listview);
        mAdapter = new NoticeAdapter<>(activity, mNotices);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.ll_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T notice = mNotices.get(position);
                Intent intent = new Intent(activity, NoticeDetailActivity.class);
                intent.putExtra("notice_id", getNoticeManager().getNoticeId(notice));
                intent.putExtra("notice_type", getNoticeType());
                intent.putExtra("notice_info", notice);
                startActivityForResult(intent, REQUEST_READ_NOTICE);
            }
        });
        listView.setOnScrollListener(new ScrollToEndListener(listView) {
            @Override
            public void onScrollToEnd() {
                getNoticeManager().queryNotice(activity, true);
            }
        });
        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fetch already running reports to onNoticePopped as well.
                getNoticeManager().requestPop(activity);
            }
        });
    }

    /**
     * Loads the first page again.
     */
    @Override
    public void initData() {
        if (activity == null) {
            return;
        }
        getNoticeManager().queryNotice(activity, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_READ_NOTICE && resultCode == Activity.RESULT_OK) {
            initData();
        }
    }

    /**
     * A failed query (null) leaves the list as it is.
     */
    @Override
    public void onNoticeQueried(List<T> notices, boolean newPage) {
        if (notices == null) {
            return;
        }
        if (!newPage) {
            mNotices.clear();
        }
        mNotices.addAll(notices);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Notices issued since the newest one shown go to the top.
     */
    @Override
    public void onNoticePopped(List<T> notices, boolean autoPop) {
        mRefreshLayout.setRefreshing(false);
        if (notices != null && !notices.isEmpty()) {
            mNotices.addAll(0, notices);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The ids are those of the notices that still exist; the others are dropped.
     */
    @Override
    public void onNoticeRemoved(int[] noticeIds) {
        boolean changed = false;
        Iterator<T> iterator = mNotices.iterator();
        while (iterator.hasNext()) {
            if (!contains(noticeIds, getNoticeManager().getNoticeId(iterator.next()))) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int value : ids) {
            if (value == id) {
                return true;
            }
        }
        return false;
    }
}
