/*
 * Confirmation dialog that shows a file's icon and name. On confirm it dismisses itself and then
 * notifies a listener so the link can be opened; cancel only dismisses. Every view and handler is
 * wired in the constructor, so the dialog is ready before onCreate runs.
 */
package cn.ks.yun.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.filebrowser.FileIconHelper;

/**
 * Dialog asking whether to open an inside link to a file.
 */
public class OpenInsideLinkDialog extends Dialog {
    
    protected Button mCancelButton;
    protected Button mConfirmButton;
    protected ImageView mFileImage;
    protected TextView mFileNameText;
    private OpenInsideLinkListener mInsideLinkListener;
    
    /**
     * insideLinkListener must not be null, because the confirm handler calls it without a check.
     */
    public OpenInsideLinkDialog(@NonNull Context context, XFile file,
            OpenInsideLinkListener insideLinkListener) {
        super(context, R.style.WhiteDialog);
        setContentView(R.layout.open_inside_link_dialog);
        mInsideLinkListener = insideLinkListener;
        mFileImage = (ImageView) findViewById(R.id.open_inside_image);
        mFileNameText = (TextView) findViewById(R.id.open_inside_text);
        mCancelButton = (Button) findViewById(R.id.dialog_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mConfirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the dialog is already closing when the listener runs.
                dismiss();
                mInsideLinkListener.onOpenInsideLink();
            }
        });
        // The icon is chosen from the file's extension through FileIconHelper, which returns a
        // drawable resource id.
        int resId = FileIconHelper.getFileIcon(file.getExtname());
        mFileImage.setImageResource(resId);
        mFileNameText.setText(file.getName());
    }
    
    public interface OpenInsideLinkListener {
        
        void onOpenInsideLink();
    }
}
