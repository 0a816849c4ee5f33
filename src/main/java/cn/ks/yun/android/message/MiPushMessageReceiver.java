/*
 * Handles callbacks from the push SDK's PushMessageReceiver. When a notification message arrives,
 * its JSON content is parsed into a PushMsg and tagged with the stored account. A worker thread
 * then marks that account unread, deletes the 100 oldest stored messages once the account has 300
 * or more, saves the new one, and sends a local broadcast so the message list reloads. Clicking a
 * notification opens IndexActivity on its message tab. A successful registration subscribes to a
 * topic built from stored preferences; other command results are mostly just logged.
 */
package cn.ks.yun.android.message;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.ks.yun.android.bean.PushMsg;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Preferences;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		// Pass-through messages are only logged, not stored or broadcast.
		L.i("onReceivePassThroughMessage is called. " + message.toString());
	}

	@Override
	public void onNotificationMessageArrived(final Context context, MiPushMessage message) {
		L.i("onNotificationMessageArrived is called. " + message);
		// This account scopes both the unread flag in Preferences and the database rows that are
		// queried, trimmed and saved below.
		final String account = (String) SPUtils.get(context, "account", "");
		final PushMsg msg = JSONObject.parseObject(message.getContent(), PushMsg.class);
		msg.account = account;
		// Database and preference work runs on a new thread for each arriving message, off the
		// callback thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					//将消息状态设置为未读
					Preferences sp = Preferences.getById(context, account);
					// commit() writes synchronously on this worker thread, so the flag is stored
					// before trimming and saving begin.
					sp.edit().putInt("msg_read", 0).commit();
					
					//本地消息达到300条时，删除最早的100条
					List<PushMsg> msgList = Dao.getInstance(context).findAll(
							Selector.from(PushMsg.class).where("account", "=", account));
					if(msgList != null && msgList.size() > 0){
						int size = msgList.size();
						// Example: with 300 stored rows, 100 are deleted and the save leaves 201;
						// with 299 rows, nothing is deleted, the save makes 300, and the next
						// arrival triggers trimming.
						if(size >= 300){
							L.e("本地消息已达"+size+"条，超过警戒线300，执行删除操作！");
							List<Object> deleteDatas = Dao.getInstance(context).findAll(
									Selector.from(PushMsg.class).where("account", "=", account).orderBy("ctime").limit(100));
							Dao.getInstance(context).deleteAll(deleteDatas);
						}
					}
					// Saving comes after trimming, so the new message can never be among the
					// deleted rows.
					Dao.getInstance(context).save(msg);
					//通知listView数据改变
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cn.ixdetor.service.PollingService"));
				} catch (DbException e) {
					L.i("保存消息出错：" + e);
					e.printStackTrace();
				}
			}
		}).start();
		
		
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		L.i("onNotificationMessageClicked is called. " + message.toString());
		Intent i = new Intent(context, IndexActivity.class);
		i.putExtra("tab", "msg");
		// The receiver's Context is not an Activity, so NEW_TASK is required to start one from
		// here.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		L.i("onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments leave these null; for example, a single argument gives cmdArg1 a value
        // and leaves cmdArg2 null.
        String cmdArg1 = (arguments != null && arguments.size() > 0 ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log = "";

        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
            	String topic = (String) SPUtils.get(context, "push_topic", "");
            	// The Long default 0L keeps the cast valid when no user_xid has been stored.
            	long userXid = (Long) SPUtils.get(context, "user_xid", 0L);
            	L.i("注册成功！" + cmdArg1 + "  topic:" + topic + userXid );
                // The topic name is the plain concatenation of the two values; for example, "t"
                // and 42 give "t42".
                MiPushClient.subscribe(context, topic + userXid, null);
            } else {
            	L.i("注册失败！"+ cmdArg1 );
            }
        } else if (MiPushClient.COMMAND_SET_ALIAS.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
            }
            Log.i("mipush","别名设置成功！"+ cmdArg1);
        } else if (MiPushClient.COMMAND_UNSET_ALIAS.equals(command)) {
        	if (message.getResultCode() == ErrorCode.SUCCESS) {
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
        	if (message.getResultCode() == ErrorCode.SUCCESS) {
            }
        	Log.i("mipush","设置topic成功！");
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
        	if (message.getResultCode() == ErrorCode.SUCCESS) {
                Log.i("mipush","取消订阅topic成功！"+ command);
            } else {
                Log.i("mipush","取消订阅topic失败！" +command);
            }
        } else if (MiPushClient.COMMAND_SET_ACCEPT_TIME.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                android.os.Message msg  = android.os.Message.obtain();
                msg.what = 1;
                // arg1 is 0 when the two accept-time arguments are equal and 1 otherwise;
                // Message.obtain() takes the object from the system pool.
                if (cmdArg1.equals(cmdArg2)){
                    msg .arg1 = 0 ;
                }else{
                    msg.arg1 = 1;
                }
            }
        }else {
            // log is only filled for commands not matched above, so only that branch records the
            // failure reason.
            log = message.getReason();
            Log.i("mipush","设置失败！"+ log);
        }
        Message msg = Message.obtain();
        msg.obj = log;
	}
}
