package cn.ks.yun.android.biz.releasable;

/**
 * 标题：自动释放资源</br>
 * 功能：保存需要释放的资源，调用notifyRelease()即可真正释放</br>
 */
public abstract class AutoReleasable<T> {
    private T mReleasable;

    /**
     * 需要释放的资源通过该方法进行初始化
     * @param releasable 需要释放的资源
     */
    public AutoReleasable(T releasable) {
        mReleasable = releasable;
    }

    /**
     * 通知资源去执行释放
     */
    public void notifyRelease() {
        // Every call passes the same stored resource to onRelease. Nothing records that release
        // has already happened.
        onRelease(mReleasable);
    }

    /**
     * 执行资源的释放
     * @param releasable 将会释放的资源
     */
    protected abstract void onRelease(T releasable);
}
