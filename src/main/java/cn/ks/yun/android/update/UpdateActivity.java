/*
 * Shows a dialog offering a newly found app version, using the shared common_dialog layout with a
 * description and a check box. Both buttons first store how long to wait before the next update
 * check: a week if the box is checked, a day otherwise. The update button then passes the download
 * URL and version to UpdateService and closes the screen. The later button only closes it.
 */
package cn.ks.yun.android.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ks.yun.android.BasicDialogActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.VersionInfo;

public class UpdateActivity extends BasicDialogActivity {
    private CheckBox mCheckBox;
    private TextView mDescription;
    private VersionInfo mVersionInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    private void initUI() {
        // The VersionInfo comes in as a Serializable extra named "extra_version". If it is absent,
        // the description keeps the text from the layout.
        mVersionInfo = (VersionInfo) getIntent().getSerializableExtra(
                "extra_version");
        View view = getLayoutInflater().inflate(R.layout.common_dialog, null);

        setCustomView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        mDescription = (TextView) view.findViewById(R.id.description);
        // common_dialog is CommonDialog's layout too: this screen shows its description and box, and
        // has its own title and buttons instead of that dialog's.
        for (int id : new int[]{R.id.dialog_title_text, R.id.dialog_message_text, R.id.dialog_buttons}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
        mDescription.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.VISIBLE);
        if (mVersionInfo != null && mVersionInfo.mDescription != null) {
            // The server sends line breaks as the two characters backslash and n. Replacing them
            // gives real line breaks, so "a\nb" in the payload shows as two lines.
            mDescription.setText(mVersionInfo.mDescription.replace("\\n","\n"));
        }

        setTitle(R.string.kss_update_label_exist_new_version);
        setLeftButton(getString(R.string.kss_update), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs before finish in both buttons, so the chosen wait is saved whichever
                // button closes the dialog.
                setUpdateDuration();
                Intent intent = new Intent(getApplicationContext(),
                        UpdateService.class);
                intent.putExtra("url", mVersionInfo.mDownloadURL);
                intent.putExtra("version", mVersionInfo.mVersionCode);
                startService(intent);
                finish();
            }
        });
        setRightButton(getString(R.string.update_later), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpdateDuration();
                finish();
            }
        });

    }

    /**
     * Both branches store true as the mobile-network flag, so only the wait length depends on the
     * check box.
     */
    private void setUpdateDuration() {
        if (mCheckBox.isChecked()) {
            UpdateManager.config(this, UpdateManager.ONE_WEEK_DURATION, true);
        } else {
            UpdateManager.config(this, UpdateManager.ONE_DAY_DURATION, true);
        }
    }

}
