/*
 * Response wrapper whose data field holds a list of items.
 */
package cn.ks.yun.android.biz.net;

import java.util.List;

public class ApiListResponsible<T> extends ApiResponse {

    private List<T> data;

    public List<T> getData() {
        return data;
    }

}
