/*
 * A broadcast receiver whose onReceive takes no action on the context or intent it receives.
 */
package cn.ks.yun.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
