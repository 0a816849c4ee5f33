/*
 * Base for file-list fragments: the no-argument initData always delegates to initData(true), a
 * parent XFile is kept for subclasses and callers, and findViewById is offered with the result
 * type chosen by the caller.
 */
package cn.ks.yun.android.fragment;

import android.view.View;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.util.L;

public abstract class FileBaseFragment extends BaseFragment{

    public abstract void initData(boolean fromNet);

    public abstract void collapse();

    public abstract XFile getOprationFile(int position);

    @Override
    public void initData() {
        initData(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        L.i("onHiddenChanged "+hidden);
    }

    private XFile mParentFile;

    public void setParentFile(XFile parent){
        mParentFile = parent;
    }

    public XFile getParentFile(){
        return mParentFile;
    }

    @Override
    public <T extends View> T findViewById(int resId){
        // getView() is null before onCreateView returns, and the cast is unchecked, so a wrong
        // target type fails with ClassCastException at the caller's assignment.
        return (T) getView().findViewById(resId);
    }

    public abstract void loadCache();
}
