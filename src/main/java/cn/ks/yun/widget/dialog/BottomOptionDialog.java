/*
 * Shows a list of text options at the bottom of the screen, and sends a tap on a row to the
 * listener given with that option. A Builder collects label and listener pairs and hands its list
 * to the private constructor. onCreate wraps that list in a list adapter whose row holders set
 * each label and click handler. A tap does not close the dialog; the listener receives the dialog
 * and decides what to do.
 */
package cn.ks.yun.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ks.yun.R;
import cn.ks.yun.widget.adapter.CCAdapterHolder;
import cn.ks.yun.widget.adapter.CCListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom option list dialog.
 */
public class BottomOptionDialog extends Dialog {
    
    private final ListView mListView;
    private List<DialogOption> mDialogOptions;
    
    /**
     * The layout is inflated in the constructor, so mListView can be final. The gravity pins the
     * window to the bottom edge and centres it horizontally.
     */
    private BottomOptionDialog(@NonNull Context context, Builder builder) {
        super(context, R.style.WhiteDialog);
        setContentView(R.layout.bottom_option_dialog);
        mListView = (ListView) findViewById(R.id.dialog_option_list);
        mDialogOptions = builder.mDialogOptions;
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built when the dialog is created. Each holder uses option_dialog_row as
        // its row layout.
        mListView.setAdapter(new CCListAdapter<DialogOption>(getContext(), mDialogOptions) {
            @Override
            public CCAdapterHolder<DialogOption> createHolder(int type) {
                return new CCAdapterHolder<DialogOption>() {
                    TextView mOptionText;
                    
                    @Override
                    public
                    @LayoutRes
                    int getResource() {
                        return R.layout.option_dialog_row;
                    }
                    
                    @Override
                    public void initializeView(View convertView) {
                        // The cast requires the root view of the row layout to be a TextView
                        // itself.
                        mOptionText = (TextView) convertView;
                    }
                    
                    @Override
                    public void updateView(final DialogOption content, final int position) {
                        mOptionText.setText(content.mOptionText);
                        
                        // The click handler is set again on every update, so if a row view is
                        // reused it reports the option and position it currently shows.
                        mOptionText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog and the row position are passed as the
                                // DialogInterface and which arguments. Nothing here dismisses the
                                // dialog.
                                content.mOnOptionClickListener.onClick(BottomOptionDialog.this,
                                        position);
                            }
                        });
                    }
                };
            }
        });
    }
    
    /**
     * Pairs a label with its click listener; in the shown code only Builder.addOption creates
     * instances.
     */
    private static class DialogOption {
        
        String mOptionText;
        DialogInterface.OnClickListener mOnOptionClickListener;
        
        public DialogOption(String optionText, DialogInterface.OnClickListener onOptionClickListener) {
            mOptionText = optionText;
            mOnOptionClickListener = onOptionClickListener;
        }
    }
    
    public static class Builder {
        
        private Context mContext;
        private List<DialogOption> mDialogOptions = new ArrayList<>();
        
        public Builder(Context context) {
            this.mContext = context;
        }
        
        /**
         * Options keep the order in which they are added. Two options with the same label are kept
         * as separate rows.
         */
        public Builder addOption(String optionText, DialogInterface.OnClickListener onOptionClickListener) {
            mDialogOptions.add(new DialogOption(optionText, onOptionClickListener));
            return this;
        }
        
        public BottomOptionDialog create() {
            return new BottomOptionDialog(mContext, this);
        }
        
        /**
         * Builds a new dialog on every call, so calling show twice opens two dialogs.
         */
        public void show() {
            create().show();
        }
    }
}
