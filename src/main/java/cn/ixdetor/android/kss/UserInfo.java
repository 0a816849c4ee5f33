package cn.ixdetor.android.kss;

/**
 * The account figures of a stored user, refreshed by KssUser.getInfo().
 */
public class UserInfo {
    public long userId;
    public String userName;
    public long maxFileSize;
    public long quotaTotal;
    public long quotaUsed;
    public long quotaRecycled;
    public long memberId;

    void update(long userId, String userName, long maxFileSize, long quotaTotal,
            long quotaUsed, long quotaRecycled, long memberId) {
        this.userId = userId;
        this.userName = userName;
        this.maxFileSize = maxFileSize;
        this.quotaTotal = quotaTotal;
        this.quotaUsed = quotaUsed;
        this.quotaRecycled = quotaRecycled;
        this.memberId = memberId;
    }
}
