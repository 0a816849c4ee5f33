/*
 * Shows a fixed title and text about share roles in a single-button layout, and closes when that
 * button is pressed.
 */
package cn.ks.yun.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.ks.yun.R;

/**
 * Explains what each share role may do; its button closes it.
 */
public class PermissionDetailDialog extends Dialog {

    public PermissionDetailDialog(@NonNull Context context) {
        super(context, R.style.WhiteDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and fail on the casts.
        setContentView(R.layout.single_button_dialog);
        ((TextView) findViewById(R.id.dialog_title_text)).setText(R.string.permission_detail_title);
        ((TextView) findViewById(R.id.dialog_message_text)).setText(R.string.permission_detail_content);
        findViewById(R.id.dialog_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also runs any dismiss listener a caller has set on the dialog.
                dismiss();
            }
        });
    }
}
