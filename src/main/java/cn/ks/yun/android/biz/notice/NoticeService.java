/*
 * Background service that, on its own handler thread, first initializes the system and company
 * notice managers and then, every 60 seconds, pops new notices and fetches ID lists for both.
 * Message 0 means initialize and any other what means refresh; initialization repeats until both
 * managers report success.
 */
package cn.ks.yun.android.biz.notice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import cn.ks.yun.android.util.Callback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NoticeService extends Service {

    private Handler mNoticeHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("NOTICE_THREAD");
        thread.start();
        mNoticeHandler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 0){
                    initializeManager();
                }else{
                    refreshNotice();
                }
            }
        };
        mNoticeHandler.sendEmptyMessage(0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears pending messages before quitting the looper so no delayed refresh stays queued.
        mNoticeHandler.removeCallbacksAndMessages(null);
        mNoticeHandler.getLooper().quit();
        super.onDestroy();
    }

    private void initializeManager(){
        // The latch needs one success from each manager; a false callback leaves it short, so the
        // wait times out after 60 seconds and initialization is queued again.
        final CountDownLatch latch = new CountDownLatch(2);
        Callback.WithP<Boolean> callback = new Callback.WithP<Boolean>() {
            @Override
            public void onCallback(Boolean success) {
                if(success){
                    latch.countDown();
                }
            }
        };
        SystemNoticeManager.getInstance().initialize(this, callback);
        CompanyNoticeManager.getInstance().initialize(this, callback);
        // await blocks this handler thread, so no refresh runs until initialization finishes or
        // times out.
        try {
            if(latch.await(60000, TimeUnit.MILLISECONDS)){
                mNoticeHandler.sendEmptyMessage(1);
            }else{
                mNoticeHandler.sendEmptyMessage(0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait also queues initialization again.
            mNoticeHandler.sendEmptyMessage(0);
        }
    }

    private void refreshNotice(){
        try {
            // 拉取新通知
            SystemNoticeManager.getInstance().requestPop(this);
            CompanyNoticeManager.getInstance().requestPop(this);
            // 拉取存在的通知ID列表
            SystemNoticeManager.getInstance().requestIdList(this);
            CompanyNoticeManager.getInstance().requestIdList(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Scheduled in finally so the 60-second refresh loop continues even when a request
            // throws.
            mNoticeHandler.sendEmptyMessageDelayed(1, 60000);
        }
    }

}
