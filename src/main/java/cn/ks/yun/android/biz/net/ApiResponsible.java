/*
 * Response wrapper whose data field holds one item of type T.
 */
package cn.ks.yun.android.biz.net;

public class ApiResponsible<T> extends ApiResponse {

    private T data;

    public T getData() {
        return data;
    }

}
