package cn.ks.yun.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.PushMsg;

import java.util.List;

/**
 * The "msg" tab: push messages, company notices and system notices as three pages chosen by the
 * tabs on top. Only the chosen page is shown; the others keep their state.
 */
public class MessageFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private static final String[] PAGE_TAGS = {"push", "company", "system"};
    private static final int[] TAB_IDS = {R.id.tab_push, R.id.tab_company, R.id.tab_system};

    private BaseFragment[] mPages = new BaseFragment[PAGE_TAGS.length];
    private int mCurrentPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    /**
     * Pages restored by the child fragment manager are reused; the first page is shown. The
     * first showing of the tab comes before this, so the add button is shown here too.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            Fragment page = fm.findFragmentByTag(PAGE_TAGS[i]);
            if (page == null) {
                page = newPage(i);
                transaction.add(R.id.message_content, page, PAGE_TAGS[i]);
            }
            if (i == mCurrentPage) {
                transaction.show(page);
            } else {
                transaction.hide(page);
            }
            mPages[i] = (BaseFragment) page;
        }
        transaction.commit();
        RadioGroup tabs = findViewById(R.id.message_tabs);
        tabs.check(TAB_IDS[mCurrentPage]);
        tabs.setOnCheckedChangeListener(this);
        if (!isHidden()) {
            onFragmentShow();
        }
    }

    private BaseFragment newPage(int index) {
        switch (index) {
            case 0:
                return new PushMessageFragment();
            case 1:
                return new CompanyNoticeFragment();
            default:
                return new SystemNoticeFragment();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == checkedId && i != mCurrentPage) {
                getChildFragmentManager().beginTransaction()
                        .hide(mPages[mCurrentPage])
                        .show(mPages[i])
                        .commit();
                mCurrentPage = i;
            }
        }
    }

    /**
     * Reloads the page shown.
     */
    @Override
    public void initData() {
        if (mPages[mCurrentPage] != null) {
            mPages[mCurrentPage].initData();
        }
    }

    /**
     * New push messages go to the push page once its list exists; before that the page loads
     * them itself when it is created.
     */
    public void setPoppedMessage(List<PushMsg> messages) {
        PushMessageFragment pushPage = (PushMessageFragment) mPages[0];
        if (pushPage != null && pushPage.getView() != null) {
            pushPage.setPoppedMessage(messages);
        }
    }

    /**
     * Called whenever the tab is shown: the action bar's add button, which opens the notice
     * editor while this tab is current, becomes visible.
     */
    public void onFragmentShow() {
        if (activity != null) {
            activity.addView.setVisibility(View.VISIBLE);
        }
    }
}
