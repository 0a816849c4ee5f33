/*
 * Plays both sides of a QR sign-in. The test asks WEB_POLL for a key as the web page would and
 * draws the key as a QR image. That image goes to CaptureActivity as the result of its image
 * picker instead of a camera frame. Once the app confirms, the same WEB_POLL call with the key
 * returns a token, and the member-info call with that token must name bob.
 */
package cn.ks.yun.android.biz.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.ixdetor.android.URLConstant;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Job: scan a web page's sign-in QR code from the index; the server signs the page in as the user. */
public class ScanJobTest extends AppTestCase {
	/** Where the web page gets its sign-in key and polls it (the server replacement's web side). */
	private static final String WEB_POLL = URLConstant.URI_SCAN_AUTH_RESULT.replace("/notify", "");

	@Test
	public void scanSignsInTheWebPage() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		// An empty body asks for a new key.
		String key = post(WEB_POLL, "{}").getJSONObject("data").getString("authKey");
		File image = qrCode(key);

		click(index, R.id.base_scan_btn);
		CaptureActivity capture = next(CaptureActivity.class);
		// The capture screen starts a picker for a result; the test answers it with the PNG's file
		// URI.
		Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The capture screen finishes on its own once the code is handled, with RESULT_OK.
		waitFor("the code confirmed", capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		returnTo(index, capture);
		// The tip dialog is shown on the index after the return.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(index.getString(R.string.scan_result_tip), ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString());
		clickDialogButton(index.getString(R.string.i_know));
		assertFalse(dialog.isShowing());

		// Polling with the key now yields the token the server gave the page.
		String token = post(WEB_POLL, "{\"authKey\":\"" + key + "\"}").getJSONObject("data").getString("token");
		assertNotNull(token);
		JSONObject info = post(URLConstant.URI_GET_MEMBER_INFO, "{\"token\":\"" + token + "\"}");
		assertEquals("bob", info.getJSONObject("data").getString("user_name"));
	}

	/** The QR code of the text as a PNG file. */
	private File qrCode(String text) throws Exception {
		// A 300 by 300 matrix; each set module becomes a black pixel and every other one white, on
		// an RGB image of the matrix's size.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File file = temp.newFile("qr.png");
		ImageIO.write(image, "png", file);
		return file;
	}
}
