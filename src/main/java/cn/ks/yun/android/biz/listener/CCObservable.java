/*
 * Keeps an ordered, duplicate-free list of observers and calls each one through a caller-supplied
 * Notifier, so one observable can drive any callback method of the observer type.
 */
package cn.ks.yun.android.biz.listener;

import java.util.ArrayList;
import java.util.List;

public class CCObservable<T> {

    /** 监听者列表 */
    private List<T> mObservers;

    public CCObservable(){
        this.mObservers = new ArrayList<>();
    }

    public void addObserver(T observer){
        // Duplicates are found with equals, so adding the same observer twice keeps one entry and
        // it is notified once.
        if(!mObservers.contains(observer)) {
            this.mObservers.add(observer);
        }
    }

    public void removeObserver(T observer){
        this.mObservers.remove(observer);
    }

    public void clearObservers(){
        this.mObservers.clear();
    }

    /**
     * 通知监听者
     * @param notifier 通知接口回调，传递监听者到调用者
     * @param values 通知传递数据
     */
    public void notifyObservers(Notifier<T> notifier, Object... values){
        for (T observer : this.mObservers)
            notifier.onNotify(observer, values);
    }


    public interface Notifier<T> {
        void onNotify(T observer, Object... values);
    }

}
