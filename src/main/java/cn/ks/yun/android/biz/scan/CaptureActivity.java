package cn.ks.yun.android.biz.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.biz.scan.camera.CameraManager;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.ThreadPool;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫: reads a QR code from the camera's preview frames and confirms the scanned code (the
 * second factor of a login elsewhere) with the server. Ends with RESULT_OK once the server has
 * taken it; a cancelled scan, a frame with no code or a refused code end without it. The
 * camera is opened on the image the launching Intent carries as its data, else on one the user
 * picks.
 */
public class CaptureActivity extends BasicActivity {
	private static final int REQUEST_PICK_IMAGE = 1;

	private CameraManager mCameraManager;

	@Override
	public int getContentViewID() {
		return R.layout.activity_capture;
	}

	@Override
	protected String getPageReportName() {
		return "capture";
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.scan_title);
		mCameraManager = new CameraManager(this);
		if (!open(getIntent().getData())) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && !(resultCode == RESULT_OK && data != null && open(data.getData()))) {
			finish();
		}
	}

	/**
	 * Opens the camera on the image and scans it; false when there is none.
	 */
	private boolean open(Uri source) {
		if (!mCameraManager.openDriver(source)) {
			return false;
		}
		Glide.with(this).load(source).into((ImageView) $(R.id.capture_preview));
		scan();
		return true;
	}

	/**
	 * Decodes a preview frame off the main thread, then confirms what it holds.
	 */
	private void scan() {
		showLoading();
		ThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
					hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
					text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
							mCameraManager.requestPreviewFrame())), hints).getText();
				} catch (Exception e) {
					L.e("scan failed: " + e);
				}
				final String code = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (code == null) {
							hideLoading();
							showMsgToast(getString(R.string.scan_no_code));
							finish();
						} else {
							confirm(code);
						}
					}
				});
			}
		});
	}

	/**
	 * Authenticates with the scanned code, then tells the side waiting on it (which polls the
	 * server) that it has passed.
	 */
	private void confirm(final String code) {
		HttpClient.getInstance().post(this, URLConstant.URI_SCAN_AUTH, authParams(code),
				new RequestHandler<CaptureActivity>(this) {
					@Override
					public void onSuccess(JSONObject json) {
						HttpClient.getInstance().post(mActivity, URLConstant.URI_SCAN_AUTH_RESULT, authParams(code),
								new RequestHandler<CaptureActivity>(mActivity) {
									@Override
									public void onSuccess(JSONObject json) {
										hideLoading();
										setResult(RESULT_OK);
										finish();
									}

									@Override
									public void onFail(String result) {
										hideLoading();
										finish();
									}
								});
					}

					@Override
					public void onFail(String result) {
						hideLoading();
						finish();
					}
				});
	}

	private static Map<String, Object> authParams(String code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("authKey", code);
		return params;
	}
}
