/*
 * Shows a three-page intro pager built from PAGE_INFOS with a row of indicator dots and an enter
 * button that appears only on the last page. Entering, or pressing back on the first page, loads
 * platform info and then server host and port; when both succeed it clears the first-time flag,
 * opens LoginActivity and finishes, and either failure shows the message as a toast and finishes.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.net.PlatFromInfoHandler;
import cn.ks.yun.android.net.ServerInfoHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.PagedAdapter;
import cn.ks.yun.widget.PagedView;
import cn.sybedor.android.utils.Preferences;

import com.alibaba.fastjson.JSONObject;

public class TourActivity extends BasicActivity {
    /**
     * Each row is a title string, a subtitle string and a background drawable, read by getView at
     * indexes 0, 1 and 2; PAGE_COUNT follows the row count, so adding a row adds a page and a dot.
     */
    private static final int[][] PAGE_INFOS = new int[][]{
            {R.string.tour_page_title_1, R.string.tour_page_sub_title_1, R.drawable.app_bg_blue},
            {R.string.tour_page_title_2, R.string.tour_page_sub_title_2, R.drawable.app_bg_red},
            {R.string.tour_page_title_3, R.string.tour_page_sub_title_3, R.drawable.app_bg_green}};

    private static final int PAGE_COUNT = PAGE_INFOS.length;

    private PagedView mPagedView;
    private Button mEnterButton;
    private LinearLayout mPageIconContainer;

    private int mCurrentPage;

    private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
        @Override
        public void onStopTracking(PagedView pagedView) {

        }

        @Override
        public void onStartTracking(PagedView pagedView) {

        }

        // Dot i is marked current when it equals newPage; that match holds because onCreate adds
        // exactly one dot per page, in page order.
        @Override
        public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
            mCurrentPage = newPage;

            final int n = mPageIconContainer.getChildCount();
            for(int i =0;i<n;i++){
                ImageView imageView = (ImageView)mPageIconContainer.getChildAt(i);
                if(newPage == i){
                    imageView.setImageResource(R.drawable.ic_page_indicator_current);
                }else{
                    imageView.setImageResource(R.drawable.ic_page_indicator_normal);
                }
            }

            // the enter button is only shown on the last page
            if(mCurrentPage == PAGE_COUNT - 1){
                mEnterButton.setVisibility(View.VISIBLE);
            }else{

                mEnterButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPagedView = (PagedView) findViewById(R.id.pagedView);
        mEnterButton = (Button) findViewById(R.id.enterBtn);
        mPagedView.setOnPageChangeListener(mOnPagedViewChangedListener);

        mPageIconContainer = (LinearLayout) findViewById(R.id.pageIconContainer);

        int h_padding = getResources().getDimensionPixelSize(R.dimen.tour_page_icon_h_padding);

        // The first dot starts as current to match mCurrentPage being 0 before any page change is
        // reported.
        for(int i = 0; i < PAGE_COUNT; i++){
            ImageView imageView = new ImageView(this);
            if(i == 0)
                imageView.setImageResource(R.drawable.ic_page_indicator_current);
            else
                imageView.setImageResource(R.drawable.ic_page_indicator_normal);
            mPageIconContainer.addView(imageView);
            // Horizontal padding only, spacing the dots apart in the row.
            imageView.setPadding(h_padding, 0, h_padding, 0);
        }

        mCurrentPage = 0;
        mPagedView.setAdapter(new PhotoSwipeAdapter());
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_tour;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    /**
     * Only the enter button's id is acted on; any other view id is ignored.
     */
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.enterBtn:
                jumpToLogin();
                break;
        }
    }

    private void jumpToLogin(){
        initServer();
    }


    /**
     * Platform info must load before server info: loadServerInfo is started only from the platform
     * success callback.
     */
    private void initServer(){
        final SybedorApplication app = SybedorApplication.getInstance();
        app.getPlatFormInfo(new PlatFromInfoHandler(TourActivity.this){
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                loadServerInfo();
            }

            @Override
            public void onFail(String message) {
                super.onFail(message);
                L.i("platform error:" + message);
                DialogUtil.showShortToast(TourActivity.this,message);
                finish();
            }
        });
    }

    /**
     * commit() writes the first-time flag synchronously before LoginActivity is started, so the
     * flag is already false when this activity finishes.
     */
    public void loadServerInfo() {
        SybedorApplication.getInstance().loadHostPort(new ServerInfoHandler(this) {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                Preferences config = Preferences.getCommon(TourActivity.this);
                config.edit().putBoolean("config_logo_firsttime", false).commit();
                Intent loginIntent = new Intent(TourActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }

            @Override
            public void onFail(String message) {
                super.onFail(message);
                    L.i("serverinfo error:"+message);
                DialogUtil.showShortToast(TourActivity.this,message);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Past the first page, back steps one page back, for example from page 2 to page 1; on the
        // first page it behaves like the enter button.
        if(mPagedView.getActualCurrentPage() > 0){
            mPagedView.smoothScrollToPage(mCurrentPage - 1);
        }else{
            jumpToLogin();
        }
    }

    @Override
    protected String getPageReportName() {
        return "UserGuide";
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    private class PhotoSwipeAdapter extends PagedAdapter {
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public int[] getItem(int position) {
            return PAGE_INFOS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given; the image padding is set on every call because a recycled
         * view may still carry page 0's top padding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.tour_list_item, parent, false);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
            TextView subTitleView = (TextView) convertView.findViewById(R.id.subTitleView);
            titleView.setText(getItem(position)[0]);
            subTitleView.setText(getItem(position)[1]);
            convertView.setBackgroundResource(getItem(position)[2]);

            if(position == 0)
            {
                int padding = getResources().getDimensionPixelSize(R.dimen.tour_first_page_imageView_padding);
                imageView.setPadding(0, padding, 0, 0);
            }else{
                imageView.setPadding(0, 0, 0, 0);
            }
            return convertView;
        }
    }
}
