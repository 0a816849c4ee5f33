/*
 * Describes a person or a department that a file can be shared with; fastjson fills it from the
 * keys xid, name, user_name, xtype and parent_xid. A non-serialized share status, tied to one file
 * id, is kept alongside for ShareMemberAdapter, and helpers build the display text and match
 * search input.
 */
package cn.ks.yun.android.bean;

import cn.ks.yun.android.biz.share.ShareMemberAdapter;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 描述：个人和部门信息的实体类
 */
public class ShareMember implements Serializable {

    /**
     * Only TYPE_DEPARTMENT is ever checked, so any xtype other than 1 is treated as a person.
     */
    private static final int TYPE_PERSON = 0;

    private static final int TYPE_DEPARTMENT = 1;

    @JSONField(name = "xid")
    private int id;

    /**
     * 中文名称
     */
    private String name;

    /**
     * 账号
     */
    @JSONField(name = "user_name")
    private String userName;

    /**
     * 0：个人 1：部门
     */
    @JSONField(name = "xtype")
    private int type;

    @JSONField(name = "parent_xid")
    private int parentId;

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JSONField(deserialize = false, serialize = false)
    private ShareMemberAdapter.MemberStatus mMemberStatus = ShareMemberAdapter.MemberStatus.NONE;

    @JSONField(deserialize = false, serialize = false)
    private long mStatusVersion;

    /**
     * The status is tagged with the file it applies to; fileId is stored as the version.
     */
    public void setMemberStatus(long fileId, ShareMemberAdapter.MemberStatus memberStatus) {
        mStatusVersion = fileId;
        mMemberStatus = memberStatus;
    }

    public ShareMemberAdapter.MemberStatus getMemberStatus(long currentFileId) {
        // Asking for a different file resets the status to NONE and retags it. Example: after
        // setting a status for file 5, a query for 7 gives NONE, and a later query for 5 gives
        // NONE too.
        if (mStatusVersion != currentFileId) {
            mStatusVersion = currentFileId;
            mMemberStatus = ShareMemberAdapter.MemberStatus.NONE;
        }
        return mMemberStatus;
    }

    public boolean isDepartment() {
        return type == TYPE_DEPARTMENT;
    }

    /**
     * 部门返回名称，个人返回：名称(账号)
     */
    public String getDisplayName() {
        // Example: a person with name "A" and account "a01" gives "A(a01)"; a department gives
        // just its name.
        return isDepartment() ? name : name + "(" + userName + ")";
    }

    /**
     * 检测名称或账号是否含有参数
     */
    public boolean filterName(CharSequence content) {
        // A null name or account is skipped rather than matched; String.contains is
        // case-sensitive.
        return (name != null && name.contains(content)) || (userName != null && userName.contains(content));
    }
}
