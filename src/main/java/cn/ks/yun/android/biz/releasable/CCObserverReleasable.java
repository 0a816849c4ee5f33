/*
 * Ties an observer's registration to a releasable: the constructor adds the observer to the
 * observable at once, and notifyRelease later removes that same observer from it.
 */
package cn.ks.yun.android.biz.releasable;

import cn.ks.yun.android.biz.listener.CCObservable;

/**
 * 标题：处理CCObservable中有关Observer注册的资源</br>
 * 功能：实例化时注册observer，释放时从CCObservable中反注册该observer</br>
 */
public class CCObserverReleasable<S extends CCObservable<T>, T> extends AutoReleasable<T> {
    private S mObservable;

    /**
     * 实例化
     * @param observable 被管理的CCObservable对象
     * @param observer 在observable中注册到的CCObserver实现类
     */
    public CCObserverReleasable(S observable, T observer) {
        super(observer);
        mObservable = observable;
        // Because registration happens in the constructor, creating this object already subscribes
        // the observer.
        observable.addObserver(observer);
    }

    /**
     * 反注册observable中的observer
     * @param releasable 该observable中将会从中释放的CCObserver实现类，即实例化时的observer参数
     */
    @Override
    protected void onRelease(T releasable) {
        mObservable.removeObserver(releasable);
    }
}
