// A stand-in for the device camera of the QR scanner, written for this project: this machine has no camera, so the
// "camera" is opened on an image (a content or file Uri) and each preview frame is that image's luminance plane.
package cn.ks.yun.android.biz.scan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands the scanner its preview frames, as a camera would: the Y (luminance) plane of a frame,
 * ready for the decoder. The frames come from the image the driver was opened on, scaled down to
 * at most MAX_SIDE pixels a side.
 */
public final class CameraManager {
	private static final int MAX_SIDE = 1600;

	private final Context context;
	private Uri source;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the "camera" on the image at source; false when there is none.
	 */
	public boolean openDriver(Uri source) {
		this.source = source;
		return source != null;
	}

	/**
	 * One preview frame.
	 *
	 * @throws IOException when the image cannot be read
	 */
	public PlanarYUVLuminanceSource requestPreviewFrame() throws IOException {
		if (source == null) {
			throw new IOException("camera not open");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(options);
		if (bitmap == null) {
			throw new IOException("not an image: " + source);
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		byte[] luminance = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			luminance[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
		}
		return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(source);
		if (in == null) {
			throw new IOException("cannot open " + source);
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
