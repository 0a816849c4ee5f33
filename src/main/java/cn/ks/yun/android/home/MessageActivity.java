/*
 * Shows one message passed in the intent as a dialog: it picks a title, stores the message id as
 * the last one seen for its kind in the preferences, starts a MarkReadTask, and fills the content
 * layout with text, sender and time. The confirm button is wired to ConfirmListener.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sybedor.android.prefs.PrefsProvider;
import cn.ks.yun.R;
import cn.ks.yun.android.BasicDialogActivity;

import com.sybedor.client.model.EkpMessage;

public class MessageActivity extends BasicDialogActivity {
    private EkpMessage message;
    private TextView contentText;
    private TextView fromText;
    private TextView timeText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        message = intent.getParcelableExtra("extra_msg");
        // Without a message there is nothing to show, so the activity finishes before any view is
        // built.
        if (message == null) {
            finish();
            return;
        }

        EkpMessage msg = message;
        String title = msg.getTitle();
        // Type 1 falls back to the system message title and every other type to the common one; a
        // non-empty title from the message is kept.
        switch (msg.getType()) {
            case 1:
                title = TextUtils.isEmpty(title) ? getString(R.string.system_message) : title;
                break;
            default:
                title = TextUtils.isEmpty(title) ? getString(R.string.common_message) : title;
                break;
        }
        setDialogTitle(title);

        msg = message;
        SharedPreferences.Editor edit = PrefsProvider.getInstance(getApplicationContext(), getPrefsName()).edit();
        // A null id is stored as 0, and any other id string is parsed as a decimal int. Only types
        // 0 and 1 write a key, but the commit runs either way.
        int msgId = (msg.getMsgId() == null) ? 0 : Integer.parseInt(msg.getMsgId());
        switch (msg.getType()) {
            case 0:
                edit.putInt("common_message", msgId);
                break;

            case 1:
                edit.putInt("system_message", msgId);
                break;
        }
        edit.commit();

        new MarkReadTask(this, (byte) 0).execute();

        View view = getLayoutInflater().inflate(R.layout.message_content, null);
        setDialogContent(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentText = (TextView) view.findViewById(R.id.tv_content);
        contentText.setText(message.getContent());

        fromText = (TextView) view.findViewById(R.id.tv_from);
        fromText.setText(message.getFrom());

        timeText = (TextView) view.findViewById(R.id.tv_time);
        timeText.setText(message.getTime());

        setConfirmButton(getString(R.string.iknown), new ConfirmListener(this));
    }
}
