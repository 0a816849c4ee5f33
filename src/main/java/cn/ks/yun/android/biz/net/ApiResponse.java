/*
 * Base JSON response: a code of 0 marks success, anything else failure.
 */
package cn.ks.yun.android.biz.net;

public class ApiResponse {

    private int code;

    public boolean isSuccess() {
        return 0 == code;
    }

}
