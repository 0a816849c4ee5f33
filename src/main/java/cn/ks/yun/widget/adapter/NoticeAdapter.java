/*
 * List adapter for notices whose row holder fills in title, issuer and time from each item and
 * styles the row by its read flag. A holder looks up its views once in initializeView, then
 * updateView rebinds them for each position it shows, so every property set in one branch must
 * also be set in the other.
 */
package cn.ks.yun.widget.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.ks.yun.android.bean.NoticeInfo;
import cn.ks.yun.android.util.DateConverter;
import cn.ks.yun.widget.R;

import java.util.List;

public class NoticeAdapter<T extends NoticeInfo> extends CCListAdapter<T> {

    /**
     * Shared by all holders of this adapter; formats times to the minute.
     */
    private DateConverter mDateConverter = new DateConverter("yyyy-MM-dd HH:mm");

    public NoticeAdapter(Context context, List<T> adapterContent) {
        super(context, adapterContent);
    }

    @Override
    public CCAdapterHolder<T> createHolder(int viewType) {
        return new CCAdapterHolder<T>() {
            TextView mTitleText;
            TextView mIssueText;
            TextView mDateText;
            View mUnreadView;

            @Override
            public int getResource() {
                return R.layout.list_item_notice;
            }

            @Override
            public void initializeView(View convertView) {
                mTitleText = (TextView) convertView.findViewById(R.id.title_text);
                mUnreadView = convertView.findViewById(R.id.unread_view);
                mDateText = (TextView) convertView.findViewById(R.id.date_text);
                mIssueText = (TextView) convertView.findViewById(R.id.issuer_text);
            }

            @Override
            public void updateView(T content, int position) {
                mTitleText.setText(content.getTitle());
                mIssueText.setText(content.getIssuer());
                // ctime is multiplied by 1000 to turn seconds into milliseconds, so 60 becomes
                // 60000; the long literal keeps the product from overflowing int.
                mDateText.setText(mDateConverter.getStringValue(content.getCtime() * 1000L));
                // Both branches set visibility, bold and both colors because a recycled row may
                // still carry the other state.
                if (content.isRead()) {
                    mUnreadView.setVisibility(View.GONE);
                    mTitleText.getPaint().setFakeBoldText(false);
                    mTitleText.setTextColor(getContext().getResources().getColor(R.color.d_secondary));
                    mDateText.setTextColor(getContext().getResources().getColor(R.color.d_secondary));
                } else {
                    mUnreadView.setVisibility(View.VISIBLE);
                    mTitleText.getPaint().setFakeBoldText(true);
                    mTitleText.setTextColor(getContext().getResources().getColor(R.color.d_primary));
                    mDateText.setTextColor(getContext().getResources().getColor(R.color.d_whiteDark));
                }
            }
        };
    }
}
