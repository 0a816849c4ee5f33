/*
 * Lets the user type a note, saves it as a .txt file in a local folder and queues that file for
 * upload. The launching Intent gives the local folder ("path") and the remote folder id ("xid").
 * onCreate builds the views before reading the Intent, because initData sets a hint on v_title.
 * When the save button is pressed, saveTxt checks the content and the name, falling back to a
 * timestamp name. It then creates the folder if needed, writes the file, starts the upload and
 * closes the screen.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NewTxtActivity extends BasicActivity implements View.OnClickListener {
    /**
     * Remote folder id from the "xid" extra, or 0 when the extra is missing; it is passed to the
     * upload task.
     */
    long parentId;
    /**
     * Local directory the file is written into, taken from the "path" extra.
     */
    String parentPath;
    /**
     * Timestamp string from DateUtil; it is shown as the title hint and used as the file name when
     * the title is left blank.
     */
    String defaultName;
    String name;

    EditText v_title;
    EditText v_content;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first: initData calls v_title.setHint, and v_title is only assigned in
        // initView, so swapping them throws a NullPointerException.
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        parentId = intent.getLongExtra("xid", 0);
        parentPath = intent.getStringExtra("path");
        defaultName = DateUtil.getStrDateTime();
        L.i("defaultName:" + defaultName);
        v_title.setHint(defaultName);

    }

    private void initView() {
        baseActionBtn.setText(R.string.odp_save);
        baseActionBtn.setVisibility(View.VISIBLE);
        baseActionBtn.setOnClickListener(this);
        setTitle(R.string.odp_new_txt);
        v_title = $(R.id.v_title);
        v_content = $(R.id.v_content);
        v_content.requestFocus();
        progressDialog = DialogUtil.progressDialog(this, R.string.loading);
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_new_txt;
    }

    @Override
    protected String getPageReportName() {
        return "new_txt";
    }

    @Override
    public int getNeedServiceType() {
        return 8;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the layout's save button id and the base action button lead to saveTxt;
            // initView registers this listener only on baseActionBtn.
            case R.id.v_saveBtn:
            case R.id.base_action_btn:
                saveTxt();
                break;
            default:
                break;
        }
    }

    private void saveTxt() {
        String content = v_content.getText().toString();
        // Whitespace-only text such as "   " trims to empty, so it is rejected with a toast and
        // nothing is written.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
            DialogUtil.showShortToast(this, R.string.odrp_error_txt_content_empty);
            return;
        }
        //验证文件名
        name = v_title.getText().toString();
        // A blank or whitespace-only title uses defaultName and skips both name checks below.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            name = defaultName;
        } else {
            // rejects reserved device names, a trailing dot and characters not allowed in file names
            if (!name.toLowerCase().matches("(?!((sharebox)|(^(con)$)|(^(prn)$)|(^(aux)$)|(^(nul)$)|(^.*\\.$)|(^(com)[0-9]$)|(^(lpt)[0-9]$)))(^[^\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]{1,255}$)")) {
                showMsgToast(getString(R.string.error_file_name));
                v_title.requestFocus();
                return;
            }
            // The pattern accepts up to 255 characters, so this stricter check is what limits
            // names: a 31-character name passes the pattern but is rejected here.
            if (name.length() > 30) {
                showMsgToast(getString(R.string.error_length_file_name));
                return;
            }
        }
        progressDialog.show();

        // The name is not trimmed and ".txt" is always appended; for example parentPath
        // "/sdcard/x" with name "note" gives "/sdcard/x/note.txt".
        String path = parentPath + "/" + name + ".txt";
        File parentFile = new File(parentPath);
        // mkdirs is tried only when the folder is missing; if it fails, the dialog is dismissed
        // and the screen stays open so the user can try again.
        if (!parentFile.exists() && !parentFile.mkdirs()) { //文件夹不存在,并且新建失败
            L.e("make dir failed：" + parentFile.getAbsolutePath());
            DialogUtil.showShortToast(this, "文件夹创建失败！" + parentFile.getAbsolutePath());
            progressDialog.dismiss();
        } else {
            try {
                // Opened in overwrite mode, so if a file with this name already exists its content
                // is replaced by the new text.
                FileWriter fileWriter = new FileWriter(path, false);
                try {
                    fileWriter.write(content);
                } finally {
                    // Closing in finally releases the writer even when write throws; that
                    // IOException still reaches the outer catch.
                    fileWriter.close();
                }
                // The upload is queued only after the file has been fully written and closed; on
                // IOException the activity stays open and nothing is queued.
                uploadTxt(path);
                finish();
            } catch (IOException e) {
                e.printStackTrace();
                L.e("create new file failed：" + e);
                DialogUtil.showShortToast(this, "文件创建失败！" + e);
            }
            // Reached on both the success path and the IOException path of this branch.
            progressDialog.dismiss();
        }
    }

    private void uploadTxt(String path) {
        try {
            // Queues a one-element path array under the current account and parentId; a
            // RemoteException is only printed, and saveTxt still finishes the activity.
            mTransService.addUploadTask(getCurrentAccount(), parentId,
                    new String[]{path}, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
