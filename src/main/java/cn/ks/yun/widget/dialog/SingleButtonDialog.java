/*
 * One-button message dialog whose title and message are hidden when empty. It is built through a
 * Builder whose fields are read in onCreate. The dialog keeps a reference to the builder, inflates
 * single_button_dialog, looks up its three views, then applies the text, the confirm listener and
 * any title styling.
 */
package cn.ks.yun.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ks.yun.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Common dialog with a single button.
 */
public class SingleButtonDialog extends Dialog {
    
    TextView mTitleText;
    TextView mMessageText;
    Button mConfirmButton;
    private Builder mBuilder;
    
    /**
     * The builder is read in onCreate, so settings changed before the dialog is first created
     * still take effect.
     */
    public SingleButtonDialog(@NonNull Context context, Builder builder) {
        super(context, R.style.WhiteDialog);
        this.mBuilder = builder;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_button_dialog);
        // The views must be looked up before the text steps below use them.
        initView();
        setTextAndVisibility(mTitleText, mBuilder.mTitle);
        setTextAndVisibility(mMessageText, mBuilder.mMessage);
        // A null or empty label keeps the button text from the layout.
        setTextNotNull(mConfirmButton, mBuilder.mConfirmText);
        // With no listener, no click handler is set here. With one, the listener receives this
        // dialog and 0 as which, and must dismiss the dialog itself if needed.
        if (mBuilder.mConfirmListener != null) {
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBuilder.mConfirmListener.onClick(SingleButtonDialog.this, 0);
                }
            });
        }
        // The boxed size and gravity stay null unless set, and null skips the step so the layout's
        // value is kept. The single-argument setTextSize uses sp units.
        if (mBuilder.mTitleSize != null) {
            mTitleText.setTextSize(mBuilder.mTitleSize);
        }
        if (mBuilder.mTitleGravity != null) {
            mTitleText.setGravity(mBuilder.mTitleGravity);
        }
        // Clears the window background so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Hides the view when the text is null or empty; a hidden view is not made visible again here.
     */
    private void setTextAndVisibility(TextView textView, String value) {
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
        }
    }
    
    private void setTextNotNull(TextView textView, String value) {
        if (!TextUtils.isEmpty(value)) {
            textView.setText(value);
        }
    }
    
    private void initView() {
        mTitleText = (TextView) findViewById(R.id.dialog_title_text);
        mMessageText = (TextView) findViewById(R.id.dialog_message_text);
        mConfirmButton = (Button) findViewById(R.id.dialog_confirm_button);
    }
    
    @Target(ElementType.PARAMETER)
    public @interface DialogGravity {
        
    }
    
    public static class Builder {
        
        private String mTitle;
        private String mMessage;
        private String mConfirmText;
        private DialogInterface.OnClickListener mConfirmListener;
        private Float mTitleSize;
        private Integer mTitleGravity;
        private Context mContext;
        
        public Builder(Context context) {
            this.mContext = context;
        }
        
        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }
        
        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }
        
        /**
         * Sets only the listener; the button label comes from the layout.
         */
        public Builder setConfirmButton(DialogInterface.OnClickListener confirmListener) {
            this.mConfirmListener = confirmListener;
            return this;
        }
        
        /**
         * Builds a new dialog from this builder on every call.
         */
        public void show() {
            new SingleButtonDialog(mContext, this).show();
        }
    }
}
