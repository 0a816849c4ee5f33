/*
 * Shows the about screen titled with the about string and reports its page name as "about-us"; it
 * returns 0 for both its layout and menu resource ids.
 */
package cn.ks.yun.android.about;

import android.os.Bundle;

import cn.ks.yun.R;
import cn.ks.yun.android.BasicActivity;

public class AboutActivity extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_sybedor);
    }

    @Override
    public final int getLayoutResId() {
        return 0;
    }

    @Override
    public final int getMenuResId() {
        return 0;
    }
    
    @Override
    protected final String getPageName() {
        return "about-us";
    }

    
}
