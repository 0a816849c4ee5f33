/*
 * Two-button dialog with an optional title and message, set up through a Builder and applied when
 * the dialog is created. The Builder only records settings. The dialog keeps a reference to the
 * builder and reads its fields in onCreate, which inflates common_dialog, looks up the views, then
 * applies text, listeners, colours, boldness and title styling in turn. A setting that is left
 * unset keeps whatever the layout defines. An empty title or message hides its view.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ks.yun.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public class CommonDialog extends Dialog {
    
    TextView mTitleText;
    TextView mMessageText;
    Button mCancelButton;
    Button mConfirmButton;
    protected LinearLayout mContentLayout;
    private Builder mBuilder;
    
    /**
     * Keeps the builder itself, so changes made to it before the dialog is first created still
     * take effect in onCreate.
     */
    public CommonDialog(@NonNull Context context, Builder builder) {
        super(context, R.style.WhiteDialog);
        this.mBuilder = builder;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        // initView must run first, because every later step uses the view fields it assigns.
        initView();
        // mIsCancellable defaults to true in the builder, so the dialog can be cancelled unless
        // that flag is cleared.
        setCancelable(mBuilder.mIsCancellable);
        setTextAndVisibility(mTitleText, mBuilder.mTitle);
        setTextAndVisibility(mMessageText, mBuilder.mMessage);
        // A null or empty button label keeps the layout's text. A title or message in the same
        // state hides its view instead.
        setTextNotNull(mCancelButton, mBuilder.mCancelText);
        setTextNotNull(mConfirmButton, mBuilder.mConfirmText);
        // With no listener, no click handler is set here. With one, the dialog is not dismissed
        // automatically: the listener receives the dialog and must dismiss it itself.
        if (mBuilder.mCancelListener != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons pass 0 as the which argument, so a shared listener cannot tell
                    // them apart by that value.
                    mBuilder.mCancelListener.onClick(CommonDialog.this, 0);
                }
            });
        }
        if (mBuilder.mConfirmListener != null) {
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBuilder.mConfirmListener.onClick(CommonDialog.this, 0);
                }
            });
        }
        // The boxed colour tells "not set" apart from a real value. For example, 0 would be
        // applied as a fully transparent colour, while null leaves the layout's colour.
        if (mBuilder.mCancelTextColor != null) {
            mCancelButton.setTextColor(mBuilder.mCancelTextColor);
        }
        if (mBuilder.mConfirmTextColor != null) {
            mConfirmButton.setTextColor(mBuilder.mConfirmTextColor);
        }
        // Fake bold thickens the strokes of the current typeface. A false flag leaves the paint
        // unchanged rather than clearing bold.
        if (mBuilder.mIsCancelTextBold) {
            mCancelButton.getPaint().setFakeBoldText(true);
        }
        if (mBuilder.mIsConfirmTextBold) {
            mConfirmButton.getPaint().setFakeBoldText(true);
        }
        // setTextSize with a single argument reads the value as scaled pixels, so 18f gives 18sp.
        if (mBuilder.mTitleSize != null) {
            mTitleText.setTextSize(mBuilder.mTitleSize);
        }
        if (mBuilder.mTitleGravity != null) {
            mTitleText.setGravity(mBuilder.mTitleGravity);
        }
        // Clearing the window background means only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Both null and "" count as empty and hide the view. This method never makes a hidden view
     * visible again.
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
        mContentLayout = (LinearLayout) findViewById(R.id.dialog_content_layout);
        mCancelButton = (Button) findViewById(R.id.dialog_cancel_button);
        mConfirmButton = (Button) findViewById(R.id.dialog_confirm_button);
    }
    
    @Target(ElementType.PARAMETER)
    public @interface DialogGravity {
        
    }
    
    /**
     * Holds settings until show() creates the dialog. Each setter returns this so calls can be
     * chained.
     */
    public static class Builder {
        
        private String mTitle;
        private String mMessage;
        private String mCancelText;
        private String mConfirmText;
        private DialogInterface.OnClickListener mCancelListener;
        private DialogInterface.OnClickListener mConfirmListener;
        private Integer mCancelTextColor;
        private Integer mConfirmTextColor;
        private boolean mIsCancelTextBold;
        private boolean mIsConfirmTextBold;
        private boolean mIsCancellable = true;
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
         * A null listener leaves the button with no click handler. A null or empty label keeps the
         * layout's text.
         */
        public Builder setCancelButton(String cancelText,
                DialogInterface.OnClickListener cancelListener) {
            this.mCancelText = cancelText;
            this.mCancelListener = cancelListener;
            return this;
        }
        
        public Builder setConfirmButton(String confirmText,
                DialogInterface.OnClickListener confirmListener) {
            this.mConfirmText = confirmText;
            this.mConfirmListener = confirmListener;
            return this;
        }
        
        /**
         * The int is boxed, so onCreate can tell any set colour, 0 included, apart from no colour.
         */
        public Builder setConfirmTextColor(int color) {
            this.mConfirmTextColor = color;
            return this;
        }
        
        public Builder setConfirmTextBold(boolean isBold) {
            this.mIsConfirmTextBold = isBold;
            return this;
        }
        
        /**
         * Each call creates a new dialog that shares this builder, so setter calls made before
         * that dialog is created still affect it.
         */
        public void show() {
            new CommonDialog(mContext, this).show();
        }
    }
}
