/*
 * Process-wide singleton holding the organization member tree and the user's current selection.
 * initializeAllShareMember fetches every member once, indexing them by id and grouping children by
 * parent id; later calls reuse that cache. For a file id, initializeShareMember first ensures the
 * full tree, then initializeSpecfiedShareMember builds a second parent-to-children map with only
 * the shared people, their ancestors and the contents of shared departments, cached for the last
 * file id. mCurrentSubMembers points at whichever map was prepared last, and getSubMembers reads
 * from it; each load path reports success or failure through its listener.
 */
package cn.ks.yun.android.biz.share;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.bean.ShareMember;
import cn.ks.yun.android.bean.SharePeople;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.net.ResponseListener;
import cn.ks.yun.android.util.IntKeyMap;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSettingManager {

	/**
	 * Selected members in insertion order; addSelectMember keeps out duplicates, and every
	 * initialize call empties it.
	 */
	private List<ShareMember> mSelectMembers;
	/**
	 * Full tree: children keyed by parent id, where key 0 holds members whose parent id is 0.
	 */
	private IntKeyMap<ArrayList<ShareMember>> mSubMembersMap;
	/**
	 * Restricted tree for mCurrentFileId, keyed the same way as mSubMembersMap.
	 */
	private IntKeyMap<ArrayList<ShareMember>> mSubMembersWithFileId;
	private IntKeyMap<ShareMember> mMemberMap;
	/**
	 * Whichever tree getSubMembers serves, either the full one or the file-specific one.
	 */
	private IntKeyMap<ArrayList<ShareMember>> mCurrentSubMembers;
	/**
	 * File id whose restricted tree is cached in mSubMembersWithFileId.
	 */
	private long mCurrentFileId;

	/**
	 * The JVM initializes this holder class once, on the first getInstance call, which creates the
	 * single instance lazily.
	 */
	private static class InstanceContext {
		private static final ShareSettingManager instanceObject = new ShareSettingManager();
	}

	public static ShareSettingManager getInstance() {
		return InstanceContext.instanceObject;
	}

	private ShareSettingManager() {
		mSelectMembers = new ArrayList<ShareMember>();
	}

	void addSelectMember(ShareMember member) {
		if (!mSelectMembers.contains(member)) {
			mSelectMembers.add(member);
		}
	}

	void removeSelectMember(ShareMember member) {
		mSelectMembers.remove(member);
	}

	/** 已选的联系人列表 */
	public List<ShareMember> getSelectMembers() {
		return mSelectMembers;
	}

	/** 获取顶层联系人 */
	public ShareMember getTopMember() {
		// Needs the full tree to be loaded; returns the first member stored under parent id 0.
		List<ShareMember> tempMembers = mSubMembersMap.get(0);
		return (tempMembers == null || tempMembers.isEmpty()) ? null
				: (tempMembers.get(0));
	}

	/** 获取指定id的联系人 */
	public ShareMember getMember(int id) {
		return mMemberMap == null ? null : (mMemberMap.get(id));
	}

	/** 获取指定id联系人下的子联系人列表 */
	public ArrayList<ShareMember> getSubMembers(int id) {
		return mCurrentSubMembers == null ? null : (mCurrentSubMembers.get(id));
	}

	public void initializeShareMember(final BasicActivity activity,
			final Long fileId,
			final ResponseListener<Void> listener) {
		mSelectMembers.clear();
		if (fileId == null) {
			initializeAllShareMember(activity, listener);
		} else {
			// 初始化所有联系人
			if (mMemberMap == null) {
				initializeAllShareMember(activity, new ResponseListener<Void>() {

					@Override
					public void onResponse(Void data, boolean isSuccess) {
						if (isSuccess) {
							initializeSpecfiedShareMember(activity, fileId,
									listener);
						} else {
							listener.onResponse(null, false);
						}
					}

				});
			} else {
				initializeSpecfiedShareMember(activity, fileId, listener);
			}
		}
	}

	public void initializeAllShareMember(BasicActivity activity,
			final ResponseListener<Void> listener) {
		mSelectMembers.clear();

		// A non-null member map means the full tree was already fetched, so no request is sent.
		if (mMemberMap != null) {
			// 说明已经加载过了。直接使用
			mCurrentSubMembers = mSubMembersMap;
			listener.onResponse(null, true);
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("xid", 0);
		HttpClient.getInstance().post(activity, URLConstant.URI_DEPT_ALL, params,
				new RequestHandler(activity) {

					@Override
					public void onSuccess(JSONObject json) {
						Integer code = json.getInteger("code");
						if (null != code && (code == 0)) {

							JSONArray members = json.getJSONArray("data");
							if (members == null) {
								listener.onResponse(null, false);
								return;
							}

							int length = members.size();
							mMemberMap = IntKeyMap.wrap(length);
							mSubMembersMap = IntKeyMap.wrap(length / 5);

							for (int i = 0; i < length; i++) {
								JSONObject value = members
										.getJSONObject(i);
								ShareMember member = new ShareMember();
								member.setId(value
										.getIntValue("xid"));
								member.setParentId(value
										.getIntValue("parent_xid"));
								member.setName(value
										.getString("name"));
								member.setUserName(value
										.getString("user_name"));
								member.setType(value
										.getIntValue("xtype"));

								mMemberMap.put(member.getId(), member);

								// E.g. a member with xid 12 and parent_xid 5 is appended to the
								// list under key 5.
								addSubMembers(member, mSubMembersMap);
							}

							mCurrentSubMembers = mSubMembersMap;
							listener.onResponse(null, true);
						} else {
							listener.onResponse(null, false);
						}
					}

					@Override
					public void onFail(String error) {
						listener.onResponse(null, false);
					}

				});

	}

	/** 初始化指定文件关联人的数据列表,用于共享编辑界面 */
	public void initializeSpecfiedShareMember(BasicActivity activity,
			final long fileId, final ResponseListener<Void> listener) {

		// Same file as last time: reuse the restricted tree without a request.
		if (mCurrentFileId == fileId) {
			mCurrentSubMembers = mSubMembersWithFileId;
			listener.onResponse(null, true);
		} else {
			Map<String, Object> prams = new HashMap<String, Object>(2);
			prams.put("xid", fileId);

			HttpClient.getInstance().post(activity,
					URLConstant.URI_FILE_ROLE_LIST, prams,
					new RequestHandler(activity) {

						@Override
						public void onSuccess(JSONObject json) {
							L.e("服务器返回：" + json);
							List<SharePeople> tmp = JSONArray.parseArray(json.getString("data"), SharePeople.class); 
							// An absent or empty data array yields an empty restricted tree, still
							// reported as success.
							if(tmp!=null && !tmp.isEmpty()) {
								L.e("查询服务器的共享人数："+ tmp);
								mSubMembersWithFileId = IntKeyMap.wrap(tmp.size());
								for(SharePeople peole : tmp) {
									ShareMember member = getMember((int) peole.getUserId());

									if (member != null) {
										ShareMember theMember = member;

										// 将组织也设置到有访问权限的列表中
										while (theMember != null) {
											// Adds each node under its parent, so user 12 in dept
											// 5 in dept 1 puts 12 under 5, 5 under 1 and 1 under
											// its own parent.
											addSubMembers(theMember, mSubMembersWithFileId);
											theMember = getMember(theMember
													.getParentId());
										}
										
										// 若为部门,将其下所有成员添加到列表中
										addSubMemberWithFileId(member);
									}
								}
							} else {
								mSubMembersWithFileId = IntKeyMap.wrap(0);
							}
							
							mCurrentFileId = fileId;
							mCurrentSubMembers =mSubMembersWithFileId;
							listener.onResponse(null, true);
						}

						@Override
						public void onFail(String error) {
							listener.onResponse(null, false);
						}
					});
		}
	}

	/**
	 * For a shared department, copies its full child list from the full tree, replacing any
	 * partial list the ancestor walk built, then recurses into sub-departments so every level
	 * below is browsable.
	 */
	private void addSubMemberWithFileId(ShareMember member) {
		if (member.isDepartment()) {
			List<ShareMember> tempMembers = mSubMembersMap.get(member.getId());
			if (tempMembers != null && !tempMembers.isEmpty()) {
				ArrayList<ShareMember> subMembers = mSubMembersWithFileId.get(member.getId());
				if (subMembers == null) {
					subMembers = new ArrayList<ShareMember>();
					mSubMembersWithFileId.put(member.getId(), subMembers);
				}
				subMembers.clear();
				subMembers.addAll(tempMembers);
				for (ShareMember sub : tempMembers) {
					if (sub.isDepartment()) {
						addSubMemberWithFileId(sub);
					}
				}
			}
		}
	}

	/**
	 * Files a member under its parent id in the given map, creating the list on first use and
	 * skipping a member already present.
	 */
	private void addSubMembers(ShareMember member,
			IntKeyMap<ArrayList<ShareMember>> source) {
		ArrayList<ShareMember> subMembers = source
				.get(member.getParentId());
		if (subMembers == null) {
			subMembers = new ArrayList<ShareMember>();
			source.put(member.getParentId(), subMembers);
		}

		if (!subMembers.contains(member)) {
			subMembers.add(member);
		}
	}

}
