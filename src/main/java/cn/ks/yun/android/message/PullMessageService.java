/*
 * Fetches pending push messages from the server each time it is started and raises a notification
 * for them. onCreate prepares one Notification.Builder. Each onStart posts a request for at most
 * 50 messages and tags each returned message with the current account. If any come back, a worker
 * thread marks the account unread, shows a notification titled with the first message, and
 * broadcasts the whole list locally to the message panel. Binding is not supported, so the service
 * only works through starts.
 */
package cn.ks.yun.android.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.PushMsg;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Preferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从服务器拉取推送消息并弹出通知
 */
public class PullMessageService extends Service {
	private NotificationManager mManager;
	/**
	 * Built once in onCreate and reused for every notification, so settings made in
	 * showNotification carry over between calls.
	 */
	private Notification.Builder mNotificationBuilder;
	private String account;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null rejects binding.
		return null;
	}
	
    @Override
    public void onCreate() {
    	// Runs once per service instance, before any onStart, so the builder and manager exist
    	// before the first pull shows a notification.
    	initNotifiManager();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Every start triggers a separate pull, with no check for a request already in flight.
        pullMessage();
    }
    
    private void initNotifiManager(){
    	account = (String) SPUtils.get(this, "account", "");
    	mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	int icon = R.drawable.msg_notification_icon;
    	mNotificationBuilder= new Notification.Builder(this);
    	mNotificationBuilder.setSmallIcon(icon);
    	
    	mNotificationBuilder.setTicker(getString(R.string.ndisk_service_running));
		mNotificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
    	//点击后自动取消通知
    	mNotificationBuilder.setAutoCancel(true);
    }
    
    private void showNotification(String msg){
    	Intent i = new Intent(this, IndexActivity.class);
		i.putExtra("tab", "msg");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
		// extras instead of creating a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	mNotificationBuilder.setWhen(System.currentTimeMillis()).setContentTitle(
    			getResources().getString(R.string.app_name)).setContentText(msg).setContentIntent(pendingIntent);
    	// Notification id 0 is fixed, so each new pull replaces the previous notification rather
    	// than adding another.
    	mManager.notify(0, mNotificationBuilder.build());
    }
    
    private void pullMessage() {
    	// This logs the account read earlier, before the refresh on the next line.
    	L.i("pull message service account:"+account);
    	// Reading the account again here picks up any change made since onCreate.
    	this.account = (String) SPUtils.get(this, "account", "");
    	Map<String, Object> params = new HashMap<String, Object>();
    	// pageMax caps a single pull at 50 messages.
    	params.put("pageMax", 50);
    	HttpClient.getInstance().post(this, URLConstant.URI_POP_MSG_LIST, params, new RequestHandler() {
    		
			@Override
			public void onSuccess(JSONObject json) {
				// The "data" field is parsed as a JSON array; the null check below covers the case
				// where the list cannot be produced.
				final List<PushMsg> datas = JSONArray.parseArray(json.getString("data"), PushMsg.class);
				if(datas != null){
					for(PushMsg msg : datas){
						msg.account = account;
					}
				}
				// An empty or missing list ends here, with no notification and no broadcast.
				if(datas != null && datas.size() > 0){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							//修改消息未读状态
							Preferences sp = Preferences.getById(PullMessageService.this, account);
							sp.edit().putInt("msg_read", 0).commit();
							//弹出服务通知栏
							showNotification(datas.get(0).getTitle());
							//通知消息面板
							Intent intent = new Intent("cn.ixdetor.service.PollingService");
							// Wrapping the list in an ArrayList matches putExtra's Serializable
							// overload.
							intent.putExtra("popped_message", new ArrayList<PushMsg>(datas));
							LocalBroadcastManager.getInstance(PullMessageService.this).sendBroadcast(intent);
						}
					}).start();
					
				}
			}
			@Override
			public void onFail(String msg) {
				// Failures are only logged; the pull is not retried until the service is started
				// again.
				L.i(msg);
			}
    	});
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Service:onDestroy");
    }

}
