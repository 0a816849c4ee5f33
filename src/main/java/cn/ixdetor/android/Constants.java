package cn.ixdetor.android;

/**
 * The password limits are not final, so any class can reassign them.
 */
public class Constants {

    // 密码长度 下限
    public static int PWD_LENGTH_MIN = 6;
    // 密码长度 上限
    public static int PWD_LENGTH_MAX = 20;
}
