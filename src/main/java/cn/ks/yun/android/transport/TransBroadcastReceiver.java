/*
 * Receives transfer-status broadcasts and turns them into two system notifications: id 1001 shows
 * the live running and waiting counts, and id 1002 shows one status message at a time. onReceive
 * filters on the action and hands the intent to showTransNotification. That method reads
 * notify_type and then cancels a notification, builds the custom count notification through
 * showNitification, or builds an auto-cancelling message through showSimpleNotification. Both
 * kinds open IndexActivity with the extra tab set to "trans".
 */
package cn.ks.yun.android.transport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ixdetor.android.kss.KssTransService;

public class TransBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACTION_TRANS_NOTIFICATION is handled, and any other action is ignored.
        if(KssTransService.ACTION_TRANS_NOTIFICATION.equals(action)) {
            showTransNotification(context, intent);
        }
    }

    public void showTransNotification(Context context, Intent data){
        if(data!=null){
            // A missing notify_type reads as 0, which is the count update, so a broadcast that
            // carries only counts still refreshes notification 1001.
            int notify_type = data.getIntExtra("notify_type", 0);
            if(notify_type==0){
                int waiting_count = data.getIntExtra("waiting_count", 0);
                int running_count = data.getIntExtra("running_count", 0);
                // When both counts are zero there is nothing in progress, so notification 1001 is
                // removed rather than left showing "0" and "0".
                if (waiting_count==0 && running_count==0) {
                    cancelNotification(context, 1001);
                } else {
                    String title = context.getString(R.string.trans_notify_title);
                    // The two formatted strings are joined with a run of spaces. For example,
                    // running_count 2 and waiting_count 3 give the running text filled with "2",
                    // the spaces, then the waiting text filled with "3".
                    String content = context.getString(R.string.trans_notify_running,String.valueOf(running_count))+"           "
                            +context.getString(R.string.trans_notify_waiting, String.valueOf(waiting_count));
                    Intent intent = new Intent(context,IndexActivity.class);
                    intent.putExtra("tab", "trans");
                    // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing
                    // PendingIntent is reused and its extras are replaced, not duplicated.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // Posting again under id 1001 replaces the previous count notification in
                    // place, so repeated broadcasts update one entry.
                    showNitification(context, 1001, 
                            R.drawable.ic_trans_notification, title, content,
                            System.currentTimeMillis(), pendingIntent);
                }
            } else {
                // Status messages use id 1002, separate from the count notification, so a message
                // never overwrites the counts and each new message replaces the previous one.
                String title = context.getString(R.string.trans_notify_title);
                switch(notify_type) {
                // NOTIFY_CANCEL and NOTIFY_RESUME_WIFI clear the status notification, the other three show a
                // message. Unknown types change nothing.
                case KssTransService.NOTIFY_CANCEL:
                    cancelNotification(context, 1002);
                    break;
                case KssTransService.NOTIFY_PAUSE_IN_3G:
                    String pausedOnMobile = context.getString(R.string.trans_paused_mobile);
                    showSimpleNotification(context, 1002, title, pausedOnMobile);
                    break;
                case KssTransService.NOTIFY_PAUSE_NO_NET:
                    String pausedNoNetwork = context.getString(R.string.trans_paused_no_network);
                    showSimpleNotification(context, 1002, title, pausedNoNetwork);
                    break;
                case KssTransService.NOTIFY_RESUME_WIFI:
                    cancelNotification(context, 1002);
                    break;
                case KssTransService.NOTIFY_RUN_IN_3G:
                    String runningOnMobile = context.getString(R.string.trans_running_mobile);
                    showSimpleNotification(context, 1002, title, runningOnMobile);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Removes the notification posted under this id. It is used for both 1001 and 1002.
     */
    public void cancelNotification(Context context, int id){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    /**
     * Builds the notification from the trans_notification layout through RemoteViews, filling its
     * icon, title and text views. A tap fires the given PendingIntent.
     */
    public void showNitification(Context context, int id, int iconID, 
            String title, String text, long when, PendingIntent intent){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_trans_notification, null, System.currentTimeMillis());
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.trans_notification);
        rv.setImageViewResource(R.id.notification_icon, R.drawable.ic_trans_notification);
        rv.setTextViewText(R.id.notification_title, title);
        rv.setTextViewText(R.id.notification_text, text);
        notification.contentView = rv;
        notification.contentIntent = intent;
        mNotificationManager.notify(id, notification);
    }

    /**
     * Posts a standard builder notification that removes itself when tapped because of
     * setAutoCancel(true).
     */
    public void showSimpleNotification(Context context, int id, String title, String text){
        Intent enterIntent = new Intent(context, IndexActivity.class);
        enterIntent.putExtra("tab", "trans");
        // FLAG_ONE_SHOT lets this PendingIntent fire only once, which suits a notification that
        // disappears on tap.
        PendingIntent mIntent = PendingIntent.getActivity(context, 0, enterIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification.Builder notification = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_trans_status)
            .setTicker(context.getString(R.string.trans_notify_title))
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(mIntent);
        mNotificationManager.notify(id, notification.build());
    }
}
