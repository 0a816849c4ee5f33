package cn.ks.yun.android.biz.scan.camera.open;

/**
 * 标题: 摄像机类型</br>
 * 功能: CameraFacing允许通过框架打开相机的具体类型</br>
 */
public enum CameraFacing {
    /**
     * Only back and front cameras are distinguished; there is no constant for other facings.
     */
    BACK, FRONT
}
