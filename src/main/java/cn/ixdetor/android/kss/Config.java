/*
 * Abstract configuration base that only keeps the Context passed to it.
 */
package cn.ixdetor.android.kss;

import android.content.Context;

public abstract class Config {
    protected final Context mContext;
    
    public Config(Context context) {
        mContext = context;
    }
}
