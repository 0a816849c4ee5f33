/*
 * Shows an entry screen with three choices: normal login, admin login and registration. Either
 * login choice opens its screen and finishes this one, while registration leaves it on the back
 * stack to return to.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.ks.yun.android.BasicActivity;

public class LoginManageActivity extends BasicActivity implements View.OnClickListener{

    @Override
    public int getContentViewID() {
        return R.layout.activity_login_manage;
    }

    @Override
    protected String getPageReportName() {
        return "login_manage";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        $(R.id.txt_login).setOnClickListener(this);

        $(R.id.txt_admin_login).setOnClickListener(this);
        $(R.id.txt_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_login:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.txt_admin_login:
                // Opens the admin login screen with a "mode" extra of 1.
                Intent intent = new Intent(this, LoginAdminActivity.class);
                intent.putExtra("mode",1);
                startActivity(intent);
                finish();
                break;
            // Registration does not call finish(), so pressing back from it returns to this choice
            // screen.
            case R.id.txt_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }
}
