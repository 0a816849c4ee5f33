package cn.ks.yun.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog showing the progress of a file that is downloaded to be opened.
 */
public class CustomProgressDialog extends Dialog {

    private OpenFileProgress mProgress;

    public CustomProgressDialog(Context context) {
        super(context, R.style.WhiteDialog);
        setContentView(R.layout.dialog_open_file_progress);
        setCanceledOnTouchOutside(false);
        mProgress = (OpenFileProgress) findViewById(R.id.open_file_progress);
    }

    public void setMax(int max) {
        mProgress.setMax(max);
    }

    public void setProgress(int progress) {
        mProgress.setProgress(progress);
    }
}
