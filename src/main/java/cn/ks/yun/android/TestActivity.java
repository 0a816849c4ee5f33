/*
 * Shows an OpenFileProgress bar that a Handler moves forward one step per second until it reaches
 * 100, and on creation logs a few SparseArray lookups; the paged-view listener callbacks do
 * nothing.
 */
package cn.ks.yun.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.OpenFileProgress;
import cn.ks.yun.widget.PagedView;

public class TestActivity extends BasicActivity implements PagedView.OnPagedViewChangeListener{
    OpenFileProgress itemProgress;
    protected int mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemProgress = (OpenFileProgress) findViewById(R.id.item_progress);

        // The maximum of 100 matches the limit at which handleMessage stops.
        itemProgress.setMax(100);

        initData();


        SparseArray<String> array = new SparseArray<>();
        array.put(1,"one");
        array.put(2,"two");
        array.put(3,"three");
        // append with a key no larger than the current largest falls back to put, so key 1 now
        // maps to "1" instead of "one".
        array.append(1,"1");

        int size = array.size();

        // Loops over keys 0 to size-1, which is 0, 1 and 2 for size 3, not over stored indices; it
        // logs "no value", "1" and "two" and never reads key 3.
        for (int key = 0 ; key <size;key ++) {
            L.i(array.get(key,"no value"));
        }
    }

    private void initData() {
        // The first message is sent at once, and each handled message schedules the next.
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        // Removing pending messages stops the handler from updating the bar after the activity is
        // destroyed.
        handler.removeMessages(1);
        super.onDestroy();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Starting from 0, the bar reaches 100 after 100 messages, about 100 seconds apart in
            // total, and then no further message is sent.
            if(mProgress <100){
                mProgress++;
                itemProgress.setProgress(mProgress);
                handler.sendEmptyMessageDelayed(1,1000);
            } else {
                handler.removeMessages(1);
            }


        }
    };

    @Override
    public int getContentViewID() {
        return R.layout.activity_test;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected String getPageReportName() {
        return "";
    }

    @Override
    public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {

    }

    @Override
    public void onStartTracking(PagedView pagedView) {

    }

    @Override
    public void onStopTracking(PagedView pagedView) {

    }
}
