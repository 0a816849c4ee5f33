/*
 * Extends the shared AccountInfo model with memberId. update overwrites all seven figures at once,
 * so a caller refreshing only some of them must pass the current values of the rest.
 */
package cn.ixdetor.android.kss;

import com.sybedor.client.model.AccountInfo;

/**
 * The account figures of a stored user, refreshed by KssUser.getInfo().
 */
public class UserInfo extends AccountInfo {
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
