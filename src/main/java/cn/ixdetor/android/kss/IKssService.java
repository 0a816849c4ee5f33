/*
 * Contract every sub-service hosted by EkpKssService implements: lifecycle, the actions it
 * handles, event callbacks, and the keep-alive and data-size queries the host combines.
 */
package cn.ixdetor.android.kss;

import android.content.Intent;

import java.util.Set;

public interface IKssService {

    void onCreate();
    void onDestroy();
    void getNeedHandleAction(Set<String> outAction);
    void onReceiveAction(Intent intent);
    void onNetChanged();
    void onLogined(String account);
    void onLogout(String account);
    void onDeleteAccount(String account);
    void onCurrentAccountChanged(String oldAccount, String newAccount);
    void onDataCleared(String account);
    void onClearUserData(String account, boolean all);

    /**
     * The host reads -1 as stay running, 0 as may stop, and a positive value as milliseconds to
     * wait.
     */
    long needKeepService();
    long computeUserDataSize(String account);

}
