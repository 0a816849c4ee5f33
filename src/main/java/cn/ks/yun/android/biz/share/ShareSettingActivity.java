/*
 * Reads the parent file id and the people already sharing it from the launching Intent, then asks
 * the shared ShareSettingManager to load either the whole member tree or, for a non-root id, only
 * the members with access to that file. Those people are then marked checked-and-disabled, their
 * ancestors half-checked-and-disabled, and the first member fragment is opened. Back presses pop
 * fragment levels, and each back stack change retitles the page. The action button turns the
 * manager's current selection into SharePeople and returns them as the "people" result.
 */
package cn.ks.yun.android.biz.share;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.ShareMember;
import cn.ks.yun.android.bean.SharePeople;
import cn.ks.yun.android.net.ResponseListener;

import java.util.ArrayList;
import java.util.List;

public class ShareSettingActivity extends BasicActivity implements
		FragmentManager.OnBackStackChangedListener, View.OnClickListener {

	private ShareSettingManager mSettingManager;
	private ArrayList<SharePeople> mShareMembers;
	private long mParentFileId;
	private long mStatusVersion;

	public ShareSettingActivity() {
		mSettingManager = ShareSettingManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeTitle();
		initializeData();

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);
	}

	private void initializeData() {
		// The current time serves as a status version: every setMemberStatus and getMemberStatus
		// call here uses it, and it is passed to the fragment so that it reads the same marks.
		mStatusVersion = System.currentTimeMillis();
		mParentFileId = getIntent().getLongExtra("parent_file_xid", 0);
		mShareMembers = getIntent().getParcelableArrayListExtra(
				"share_list");

		showLoading();
		// A null file id makes the manager load every member; a real id restricts the tree to
		// people with access to that file.
		final boolean isRoot = isRoot(mParentFileId);
		mSettingManager.initializeShareMember(ShareSettingActivity.this,
				isRoot ? null : mParentFileId, new ResponseListener<Void>() {
					@Override
					public void onResponse(Void data, boolean isSuccess) {
						hideLoading();

						if (isSuccess) {
							if (mShareMembers != null) {
								for (SharePeople people : mShareMembers) {
									ShareMember member = mSettingManager
											.getMember((int) people.getUserId());
									if (member != null) {
										member.setMemberStatus(mStatusVersion,
												ShareMemberAdapter.MemberStatus.CHECKED_DISABLE);

										if (!isRoot) {
											// 将父部门设置为部分选中且不可用
											ShareMember theMember = member;
											ShareMember parentMember;
											// Walks up the parent chain until a parent id has no
											// member. For person 12 in dept 5 in dept 1, both
											// depts become HALF_CHECKED_DISABLE, except a dept
											// already marked CHECKED_DISABLE as a shared entry
											// itself.
											while (true) {
												parentMember = mSettingManager
														.getMember(theMember
																.getParentId());
												if (parentMember == null) {
													break;
												}

												if (parentMember
														.getMemberStatus(mStatusVersion) != ShareMemberAdapter.MemberStatus.CHECKED_DISABLE) {
													parentMember
															.setMemberStatus(
																	mStatusVersion,
																	ShareMemberAdapter.MemberStatus.HALF_CHECKED_DISABLE);
												}
												theMember = parentMember;
											}
										}
									}
								}
							}

							// Reached only on success; on failure the loading view is hidden and
							// the container stays empty. commitAllowingStateLoss lets the commit
							// go through even if the reply arrives after the activity state was
							// saved.
							ShareMemberFragment fragment = ShareMemberFragment
									.newInstance(0, null, mStatusVersion);
							getFragmentManager()
									.beginTransaction()
									.add(R.id.fragment_container, fragment)
									.addToBackStack(
											getString(R.string.all_file))
									.commitAllowingStateLoss();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getFragmentManager().removeOnBackStackChangedListener(this);
	}

	private void initializeTitle() {
		setTitle(R.string.share_setting_title);
		setActionText(R.string.ok);
		baseActionBtn.setOnClickListener(this);
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_share_setting;
	}

	@Override
	protected String getPageReportName() {
		return null;
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The selection is built at click time from the manager, so it includes every change made
		// in the fragments.
		case R.id.title_action_text:
		case R.id.base_action_btn:
			Intent intent = new Intent();
			List<ShareMember> selectMembers = mSettingManager
					.getSelectMembers();
			ArrayList<SharePeople> peoples = new ArrayList<>(
					selectMembers.size());
			SharePeople people;
			for (ShareMember member : selectMembers) {
				people = new SharePeople();
				people.setUserId(member.getId());
				people.setName(member.getName());
				people.setXtype(member.getType());
				// Every returned person gets the same fixed role value, whatever member type it
				// is.
				people.setRole(273);
				peoples.add(people);
			}

			intent.putParcelableArrayListExtra("people", peoples);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		int stackCount = fragmentManager.getBackStackEntryCount();
		// Keeps the first fragment on the stack: back pops inner levels, and only at the root does
		// it leave the activity.
		if (stackCount > 1) {
			fragmentManager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getFragmentManager();
		int stackCount = fragmentManager.getBackStackEntryCount();

		if (stackCount > 0) {
			FragmentManager.BackStackEntry entry = fragmentManager
					.getBackStackEntryAt(stackCount - 1);
			// The entry name is the string passed to addToBackStack, so the root level shows the
			// all_file title.
			setTitle(entry.getName());
		}

	}
}
