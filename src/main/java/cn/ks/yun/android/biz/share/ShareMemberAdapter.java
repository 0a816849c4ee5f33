/*
 * Binds share members to list rows with a tappable check icon and keeps each member's check state
 * in step with the selection held by ShareSettingManager. Every status read and write on
 * ShareMember goes through one status version. A tap on a check icon reaches the
 * ViewClickObserverFactory listener, which toggles the member, adds it to or removes it from the
 * selection, and redraws the icon. When a department row is bound, an unchecked department is
 * recomputed from its direct sub-members. MemberStatus supplies the icon, whether the icon is
 * enabled, and whether the status counts as checked.
 */
package cn.ks.yun.android.biz.share;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.ShareMember;
import cn.ks.yun.widget.adapter.CCAdapterHolder;
import cn.ks.yun.widget.adapter.CCListAdapter;
import cn.ks.yun.widget.adapter.observable.CCAdapterObservable;
import cn.ks.yun.widget.adapter.observable.CCObservableHolder;
import cn.ks.yun.widget.adapter.observable.ViewClickObserverFactory;

import java.util.List;

/**
 * 标题: 共享文件人员选择适配器</br>
 * 功能: 展示共享文件人员选择页面的适配器</br>
 */
public class ShareMemberAdapter extends CCListAdapter<ShareMember> {
    private ShareSettingManager mSettingManager;
    private ViewClickObserverFactory mCheckBoxObserverFactory;
    /**
     * Key for every ShareMember status read and write; it is assigned at the end of the
     * constructor.
     */
    private long mStatusVersion;

    public ShareMemberAdapter(Context context, List<ShareMember> adapterContent, long statusVersion) {
        super(context, adapterContent);
        mSettingManager = ShareSettingManager.getInstance();
        mCheckBoxObserverFactory = new ViewClickObserverFactory();
        mCheckBoxObserverFactory.addObserverListener(new ViewClickObserverFactory.OnViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                ShareMember shareMember = getItems().get(position);
                MemberStatus checked = shareMember.getMemberStatus(mStatusVersion);
                // NONE and HALF_CHECKED both become CHECKED, and CHECKED becomes unchecked; the
                // disabled statuses fall to default and keep their state, though the icon is still
                // redrawn.
                switch (checked) {
                    case NONE:
                    case HALF_CHECKED:
                        setMemberStatus(shareMember, MemberStatus.CHECKED);
                        mSettingManager.addSelectMember(shareMember);
                        break;
                    case CHECKED:
                        setMemberStatus(shareMember, MemberStatus.NONE);
                        mSettingManager.removeSelectMember(shareMember);
                        break;
                    default:
                        break;
                }
                // The status is read back instead of reusing the target, because setMemberStatus
                // may store HALF_CHECKED rather than NONE for a department.
                checked = shareMember.getMemberStatus(mStatusVersion);
                ImageView checkBox = (ImageView) view;
                checkBox.setImageResource(checked.resource);
                checkBox.setEnabled(checked.enable);
            }
        });
        // The click listener reads this field only when a tap happens, so assigning it after the
        // listener is registered still gives taps the passed version.
        mStatusVersion = statusVersion;
    }

    /**
     * CHECKED_DISABLE counts as checked but cannot be tapped, while HALF_CHECKED and
     * HALF_CHECKED_DISABLE count as not checked.
     */
    public enum MemberStatus {
        NONE(R.drawable.ic_member_un_check, true, false),
        CHECKED(R.drawable.ic_member_check, true, true),
        CHECKED_DISABLE(R.drawable.ic_member_check_disable, false, true),
        HALF_CHECKED(R.drawable.ic_member_half_checked, true, false),
        HALF_CHECKED_DISABLE(R.drawable.ic_member_half_checked_disable, false, false);

        private int resource;
        private boolean enable;
        private boolean checked;

        MemberStatus(int resource, boolean enable, boolean checked) {
            this.resource = resource;
            this.enable = enable;
            this.checked = checked;
        }
    }

    public long getStatusVersion() {
        return mStatusVersion;
    }

    /**
     * Unchecking a department that has a disabled member anywhere below it stores HALF_CHECKED;
     * for example, a department with one CHECKED_DISABLE child ends up half-checked, not NONE.
     * Every other target is stored as given.
     */
    private void setMemberStatus(ShareMember shareMember, MemberStatus member) {
        if (member == MemberStatus.NONE) {
            if (shareMember.isDepartment()) {
                if (hasSubMemberDisableStatus(shareMember.getId())) {
                    shareMember.setMemberStatus(mStatusVersion, MemberStatus.HALF_CHECKED);
                } else {
                    shareMember.setMemberStatus(mStatusVersion, MemberStatus.NONE);
                }
            } else {
                shareMember.setMemberStatus(mStatusVersion, MemberStatus.NONE);
            }
        } else {
            shareMember.setMemberStatus(mStatusVersion, member);
        }
    }

    /**
     * Recurses depth-first through nested departments; a level whose sub-member list is null
     * counts as having no disabled members.
     */
    private boolean hasSubMemberDisableStatus(int id) {
        final List<ShareMember> subMembers = mSettingManager.getSubMembers(id);
        if (subMembers == null) {
            return false;
        }
        for (ShareMember subMember : subMembers) {
            if (!subMember.getMemberStatus(mStatusVersion).enable) {
                return true;
            }
            if (subMember.isDepartment() && hasSubMemberDisableStatus(subMember.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only enabled, unchecked rows are recomputed, so an explicit CHECKED or a disabled status is
     * never overwritten; a department with a null or empty sub-member list keeps its status.
     */
    private void refreshMemberStatus(ShareMember shareMember) {
        MemberStatus checked = shareMember.getMemberStatus(mStatusVersion);
        if (checked.checked || !checked.enable) {
            return;
        }
        final List<ShareMember> subMembers = mSettingManager.getSubMembers(shareMember.getId());
        if (subMembers == null || subMembers.isEmpty()) {
            return;
        }
        // Looks only one level down: any checked child makes the department HALF_CHECKED, while
        // children that are all not checked (HALF_CHECKED included) make it NONE.
        boolean needChecked = true;
        for (ShareMember subMember : subMembers) {
            checked = subMember.getMemberStatus(mStatusVersion);
            if (checked.checked) {
                needChecked = false;
                break;
            }
        }
        if (needChecked) {
            shareMember.setMemberStatus(mStatusVersion, MemberStatus.NONE);
        } else {
            shareMember.setMemberStatus(mStatusVersion, MemberStatus.HALF_CHECKED);
        }
    }

    @Override
    public CCAdapterHolder<ShareMember> createHolder(int type) {
        return new CCObservableHolder<ShareMember>() {
            private ImageView mShareCheck;
            private ImageView mAvatarImage;
            private TextView mNameText;
            private ImageView mArrowImage;

            @Override
            public int getResource() {
                return R.layout.share_item;
            }

            @Override
            public CCAdapterObservable initializeHolderView(View view, CCAdapterObservable.Builder builder) {
                mShareCheck = (ImageView) view.findViewById(R.id.share_check);
                mAvatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                mNameText = (TextView) view.findViewById(R.id.name_text);
                mArrowImage = (ImageView) view.findViewById(R.id.arrow_image);
                // The check-icon observer is attached once per holder, and taps reach the shared
                // listener with the row's position.
                return builder.addObserver(mCheckBoxObserverFactory.createObserver(mShareCheck)).build();
            }

            @Override
            public void updateHolderView(ShareMember content, int position) {
                mNameText.setText(content.getDisplayName());
                if (content.isDepartment()) {
                    mAvatarImage.setImageResource(R.drawable.app_folder);
                    mArrowImage.setVisibility(View.VISIBLE);
                    // The department is refreshed before its status is read, so the icon shows the
                    // recomputed state.
                    refreshMemberStatus(content);
                } else {
                    mAvatarImage.setImageResource(R.drawable.app_avatar);
                    mArrowImage.setVisibility(View.GONE);
                }
                MemberStatus member = content.getMemberStatus(mStatusVersion);
                mShareCheck.setImageResource(member.resource);
                mShareCheck.setEnabled(member.enable);
            }
        };
    }
}
