/*
 * Builds the app's alert dialog from a fixed layout. The Builder only stores texts, a view and
 * listeners. createDlg makes a CustomDialog and applies whatever was set: title and message show
 * only when not empty, a custom view fills the container, and each button that has text is shown
 * and wired. Each button's listener receives the dialog and the DialogInterface constant for that
 * button.
 */
package cn.ks.yun.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The app's alert dialog: a title, a message or a custom view, and up to three buttons (positive
 * on the left, neutral in the middle, negative on the right). The views exist from construction,
 * so setTitle and setMessage also work in onPrepareDialog.
 */
public class CustomDialog extends Dialog {

    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mCustomContainer;

    public CustomDialog(Context context) {
        super(context, R.style.WhiteDialog);
        setContentView(R.layout.dialog_basic);
        mTitleView = (TextView) findViewById(R.id.dialog_title);
        mMessageView = (TextView) findViewById(R.id.dialog_content_view);
        mCustomContainer = (FrameLayout) findViewById(R.id.dialog_custom_view);
        // Both start hidden, so a dialog given no title or message shows neither line.
        mTitleView.setVisibility(View.GONE);
        mMessageView.setVisibility(View.GONE);
    }

    /**
     * Dialog.setTitle(int) comes here too.
     */
    @Override
    public void setTitle(CharSequence title) {
        setTextAndVisibility(mTitleView, title);
    }

    public void setMessage(String message) {
        setTextAndVisibility(mMessageView, message);
    }

    private void setTextAndVisibility(TextView textView, CharSequence text) {
        textView.setText(text);
        // Null and "" both count as empty and hide the view; any other text shows it again.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void setView(View view) {
        // The container holds at most one custom view, and a second call replaces the first.
        mCustomContainer.removeAllViews();
        mCustomContainer.addView(view);
    }

    /**
     * A positive listener runs alone, so it can keep the dialog open (for example on invalid
     * input) and must dismiss it itself. The neutral and negative buttons always dismiss after
     * their listener. A button without listener only dismisses.
     */
    private void setButton(int buttonId, CharSequence text, final DialogInterface.OnClickListener listener,
            final int which) {
        Button button = (Button) findViewById(buttonId);
        button.setText(text);
        // Buttons are made visible only here, so a button that is never set keeps the visibility
        // the layout gives it.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, which);
                }
                if (listener == null || which != DialogInterface.BUTTON_POSITIVE) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Collects the dialog's parts; createDlg builds the dialog, show builds and shows it.
     */
    public static class Builder {

        /**
         * Each field stays null until its setter runs. createDlg treats a null button text as no
         * button, while a null title or message just hides that line.
         */
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private CharSequence mNeutralText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNeutralListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int title) {
            // Resource ids are turned into text at once, using the builder's context.
            return setTitle(mContext.getString(title));
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getString(message));
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setContentView(View view) {
            // Same as setView; both fill the one custom container.
            return setView(view);
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(text), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            // Calling this again replaces both the text and the listener.
            mPositiveListener = listener;
            return this;
        }

        public Builder setneutralButton(String text, DialogInterface.OnClickListener listener) {
            mNeutralText = text;
            mNeutralListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(text), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public CustomDialog createDlg() {
            CustomDialog dialog = new CustomDialog(mContext);
            // This goes through the override, so a null title hides the title view.
            dialog.setTitle(mTitle);
            // The private helper is used directly because the dialog's setMessage takes a String,
            // while mMessage is a CharSequence.
            dialog.setTextAndVisibility(dialog.mMessageView, mMessage);
            // Without a view, the container stays as the layout made it.
            if (mView != null) {
                dialog.setView(mView);
            }
            // A button appears only when its text was set; a listener given with null text is
            // dropped.
            if (mPositiveText != null) {
                dialog.setButton(R.id.dialog_btn_left, mPositiveText, mPositiveListener,
                        DialogInterface.BUTTON_POSITIVE);
            }
            if (mNeutralText != null) {
                dialog.setButton(R.id.dialog_btn_center, mNeutralText, mNeutralListener,
                        DialogInterface.BUTTON_NEUTRAL);
            }
            if (mNegativeText != null) {
                dialog.setButton(R.id.dialog_btn_right, mNegativeText, mNegativeListener,
                        DialogInterface.BUTTON_NEGATIVE);
            }
            return dialog;
        }

        public CustomDialog show() {
            // Each call builds a new dialog, so calling show twice gives two separate dialogs.
            CustomDialog dialog = createDlg();
            dialog.show();
            return dialog;
        }
    }
}
