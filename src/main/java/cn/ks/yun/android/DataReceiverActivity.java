/*
 * Accepts data shared from other apps and forwards it to the file browser dialog. On creation, if
 * no user is logged in, it starts the login screen for a result with action "send_file_login". A
 * click on one of the two space rows copies the incoming intent, adds a "select_part" extra, opens
 * FileBrowserDialogActivity and closes this screen.
 */
package cn.ks.yun.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.ks.yun.R;
import cn.ks.yun.android.filebrowser.activity.FileBrowserDialogActivity;
import cn.ks.yun.android.home.LoginActivity;

/**
 * 接收外部分享数据的Activity，选择空间后转交给{@link FileBrowserDialogActivity}。
 */
public class DataReceiverActivity extends BasicActivity implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String usr = SybedorApplication.userName;
        if (!isLoggedIn()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setAction("send_file_login");
            // Request code 1 marks the login result, which onActivityResult only passes to the
            // superclass.
            startActivityForResult(loginIntent, 1);
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_datareceiver;
    }

    @Override
    public final int getMenuResId() {
        return 0;
    }
    

    /**
     * 根据所选空间打开文件浏览对话框。
     * 
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Copying the incoming intent keeps its action and EXTRA_STREAM, which the browser reads
        // to build its list of files to upload.
        Intent filesIntent = new Intent(getIntent());
        filesIntent.setClass(this, FileBrowserDialogActivity.class);
        // The private space sends 1 and the shared space sends 3; any other view id sends no
        // extra, and the browser then falls back to 1.
        switch (view.getId()) {
        case R.id.private_space_layout:
            // 私人空间
            filesIntent.putExtra("select_part", 1);
            break;
        case R.id.shared_space_layout:
            // 分享空间
            filesIntent.putExtra("select_part", 3);
            break;
        }
        startActivity(filesIntent);

        // Finishing here means leaving the browser does not return to this chooser.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final String getPageName() {
        return "DataReceiver";
    }
}
