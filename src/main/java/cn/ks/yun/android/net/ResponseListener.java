/*
 * A single callback that carries a response of type T and a flag telling whether it succeeded.
 */
package cn.ks.yun.android.net;

public interface ResponseListener<T> {
    void onResponse(T response, boolean isSuccess);
}
