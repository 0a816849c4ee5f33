/*
 * Shows one level of the share-member tree and lets the user drill into departments. newInstance
 * stores the parent id, that level's members and the status version as arguments.
 * onActivityCreated then draws the tip, loads those members (or the top-level members, with the
 * tip shown, when none were passed) and attaches a ShareMemberAdapter. Tapping a department opens
 * a new fragment for its sub-members on the back stack. Typing in the search box swaps in matches
 * from anywhere under the parent, and clearing the text restores the level.
 */
package cn.ks.yun.android.biz.share;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.ToastUtil;
import cn.ks.yun.android.bean.ShareMember;
import cn.ks.yun.widget.adapter.CCAdapterHandler;
import cn.ks.yun.widget.utils.CenterImageSpan;
import cn.ks.yun.widget.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题: 共享文件人员选择fragment</br>
 * 功能: 显示共享文件人员选择页面</br>
 */
public class ShareMemberFragment extends Fragment implements SimpleTextWatcher.OnTextChangeListener {
    private EditText mSearchEdit;
    private SimpleTextWatcher mTextWatcher;
    private ListView mMemberList;
    private BasicActivity mActivity;
    /**
     * The adapter is built over this list, and the fragment swaps its contents with set() between
     * the level's members, search results and top members.
     */
    private CCAdapterHandler<ShareMember> mAdapterHandler = new CCAdapterHandler<>();
    private ShareMemberAdapter mShareMemberAdapter;
    private ShareSettingManager mSettingManager;
    private List<ShareMember> mShareMembers = new ArrayList<>();
    private TextView mTipText;
    private List<ShareMember> mSearchResult = new ArrayList<>();
    /**
     * True while search results are shown, so clearing the text restores the list only once.
     */
    private boolean mSearchMode;
    private int mParentMemberId;
    private long mStatusVersion;

    public ShareMemberFragment() {
        mSettingManager = ShareSettingManager.getInstance();
    }

    /**
     * The status version is passed down unchanged, so every level reads and writes member status
     * under the same key.
     */
    public static ShareMemberFragment newInstance(int parentMemberId, ArrayList<ShareMember> shareMembers, long version) {
        ShareMemberFragment fragment = new ShareMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("status_version", version);
        bundle.putInt("parent_member_id", parentMemberId);
        bundle.putSerializable("share_members", shareMembers);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_member_fragment, container, false);
        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        mTextWatcher = new SimpleTextWatcher(mSearchEdit, this);
        mSearchEdit.addTextChangedListener(mTextWatcher);
        mMemberList = (ListView) view.findViewById(R.id.share_list);
        mTipText = (TextView) view.findViewById(R.id.tip_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: showTip needs mTipText from onCreateView, initializeData may hide that
        // tip, and initializeList needs the mStatusVersion set by initializeData.
        mActivity = (BasicActivity) getActivity();
        showTip();
        initializeData();
        initializeList();
    }

    private void initializeData() {
        mStatusVersion = getArguments().getLong("status_version");
        mParentMemberId = getArguments().getInt("parent_member_id");
        // This is null when the argument is absent; that case selects the top-level members and
        // shows the tip.
        mShareMembers = (List<ShareMember>) getArguments().getSerializable("share_members");
        if (mShareMembers != null) {
            mAdapterHandler.set(mShareMembers);
            mTipText.setVisibility(View.GONE);
        } else {
            mAdapterHandler.set(mSettingManager.getTopMember());
            mTipText.setVisibility(View.VISIBLE);
        }
    }

    private void initializeList() {
        mShareMemberAdapter = new ShareMemberAdapter(mActivity, mAdapterHandler, mStatusVersion);
        // The adapter returns the version it was given, so the fragment keeps the same key the
        // adapter uses.
        mStatusVersion = mShareMemberAdapter.getStatusVersion();
        mMemberList.setAdapter(mShareMemberAdapter);
        mMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareMember item = mAdapterHandler.get(position);
                // Only department rows navigate; a person is selected through the check icon.
                if (item.isDepartment()) {
                    refreshMembers(item);
                }
            }
        });
    }

    private void refreshMembers(final ShareMember item) {
        final ArrayList<ShareMember> subMembers = mSettingManager.getSubMembers(item.getId());
        // A null sub-member list shows a toast instead of opening a level, while an empty list
        // still opens one.
        if (subMembers == null) {
            new ToastUtil(getActivity()).showToast("没有更多内容了");
        } else {
            ShareMemberFragment shareMemberFragment = ShareMemberFragment.newInstance(item.getId(), subMembers, mStatusVersion);
            // addToBackStack lets Back return to this level; commitAllowingStateLoss commits even
            // after state is saved, so the transaction can be lost if the activity is restored.
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_share, shareMemberFragment)
                    .addToBackStack(item.getName())
                    .commitAllowingStateLoss();
        }
    }

    private void showTip() {
        String icon = "<image>";
        String checkTip = " 勾选部门 / 人员，点击右上角”";
        String confirm = "确认";
        String addTip = "“即可添加共享成员。添加后，您和已添加的同事能够看到该文件夹。\n";
        String note = "【备注】";
        String companyNote = " 勾选公司名称表明该文件要共享给整个公司。";
        // The setTipSpan calls below must follow this append order, because each span starts where
        // the previous one ended.
        SpannableStringBuilder style = new SpannableStringBuilder().append(icon).append(checkTip).append(confirm).append(addTip).append(note).append(icon).append(companyNote);
        int start = 0;
        // Worked offsets: the icon placeholder covers [0,7), the 17-character check tip covers
        // [7,24), and the two-character confirm text covers [24,26) in the highlight color.
        start = setTipSpan(style, icon, new CenterImageSpan(getActivity(), R.drawable.ic_member_check), start);
        start = setTipSpan(style, checkTip, new ForegroundColorSpan(getResources().getColor(R.color.grey_1)), start);
        start = setTipSpan(style, confirm, new ForegroundColorSpan(getResources().getColor(R.color.text_highlight)), start);
        start = setTipSpan(style, addTip, new ForegroundColorSpan(getResources().getColor(R.color.grey_1)), start);
        start = setTipSpan(style, note, new ForegroundColorSpan(getResources().getColor(R.color.red_1)), start);
        start = setTipSpan(style, icon, new CenterImageSpan(getActivity(), R.drawable.ic_member_check), start);
        setTipSpan(style, companyNote, new ForegroundColorSpan(getResources().getColor(R.color.red_1)), start);
        mTipText.setText(style);
    }

    private int setTipSpan(SpannableStringBuilder builder, String text, Object span, int start) {
        // It returns end so the caller can chain spans; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside the span.
        int end = start + text.length();
        builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return end;
    }

    @Override
    public void onTextChanged(EditText editText, Editable result) {
        // Any non-empty text reruns the whole search from the parent into a list cleared first,
        // then shows the results without the tip.
        if (result.length() > 0) {
            mSearchResult.clear();
            findSearchMember(mParentMemberId, result, mSearchResult);
            mAdapterHandler.set(mSearchResult);
            mTipText.setVisibility(View.GONE);
            mSearchMode = true;
        } else {
            // Empty text after a search restores the level's members, or the top members and the
            // tip when none were passed; empty text outside search mode changes nothing.
            if (mSearchMode) {
                mSearchMode = false;
                if (mShareMembers != null) {
                    mAdapterHandler.set(mShareMembers);
                    mTipText.setVisibility(View.GONE);
                } else {
                    mAdapterHandler.set(mSettingManager.getTopMember());
                    mTipText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Walks depth-first from parentMemberId, recursing into every sub-member, not only
     * departments; a null sub-member list ends a branch, and contains() stops a member reached
     * twice from being listed twice.
     */
    private void findSearchMember(int parentMemberId, Editable result, List<ShareMember> searchResult) {
        final List<ShareMember> subMembers = mSettingManager.getSubMembers(parentMemberId);
        if (subMembers == null) {
            return;
        }
        for (ShareMember subMember : subMembers) {
            if (subMember.filterName(result) && !searchResult.contains(subMember)) {
                searchResult.add(subMember);
            }
            findSearchMember(subMember.getId(), result, searchResult);
        }
    }
}
