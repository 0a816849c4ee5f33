/*
 * Downloads an APK from the URL in its start intent into the app's cache and shows a progress
 * notification meanwhile. Once the file checks out, it opens the system installer. onHandleIntent
 * runs on the IntentService worker thread. If the "Upgrade" preferences say this same version
 * already finished, it reuses that file. Otherwise it streams the file, updates the notification
 * through setProgress, and records the finished version. Before launching the installer,
 * installApk deletes any file whose package name or signatures differ from the running app's.
 */
package cn.ks.yun.android.update;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.DialogUtil;
import cn.sybedor.android.utils.Util;

import com.sybedor.log.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service. It is set to true while chunks are
	 * written and back to false after success or failure. A start that finds it true stops without
	 * downloading.
	 */
	private static boolean mIsDownloading = false;
	private String mApkPath;
	private String mNewVersion;
	private String mOldVersion;

	public UpdateService() {
		super("UpdateService");
	}

	/**
	 * Does nothing if the file is missing. A file that fails isSignedLikeThisApp is deleted, so it
	 * is not offered again and a later run downloads afresh.
	 */
	private void installApk() {
		File apkfile = new File(mApkPath);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Returns true only if all of these hold: the archive parses, it has at least one signature,
	 * it declares this app's package name, and its signature array equals the installed app's
	 * element by element in the same order.
	 */
	private boolean isSignedLikeThisApp(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return own.signatures != null
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("UpdateService", e);
			return false;
		}
	}

	@SuppressLint("WorldWriteableFiles")
	@Override
	protected void onHandleIntent(Intent intent) {
		// This fixed path under the cache directory means each download overwrites the same file.
		// The parent folders are created on first use.
		mApkPath = Util.getCachePath(this).getAbsolutePath()
				+ "/tempfile/ksyunpan.apk";
		File parent = new File(mApkPath).getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		String url = intent.getStringExtra("url");
		String version = intent.getStringExtra("version");
		mNewVersion = version;

		try {
			mOldVersion = getApplicationContext()
					.getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(),
							PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("UpdateService", e);
		}
		Log.e("onHandleIntent", "intent");
		if (mIsDownloading) {
			stopSelf();
			return;
		}
		SharedPreferences preference = getSharedPreferences("Upgrade",
				MODE_PRIVATE);
		boolean download = preference.getBoolean("Download", false);
		String savedVersion = preference.getString("version", null);
		File file = new File(mApkPath);
		if (file.exists()) {
			// Reuse needs three things: the file exists, the last run finished ("Download" is
			// true), and the requested version equals the saved one. For example, saved "25" with
			// requested "25" goes straight to install, while "26" downloads again.
			if (download && version != null && version.equals(savedVersion)) {
				installApk();
				return;
			}
		}
		int len = -1;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.connect();
			int length = conn.getContentLength();
			is = conn.getInputStream();
			// A leftover file from another version or an earlier attempt is removed before writing
			// starts.
			if (file.exists())
				file.delete();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[3024];
			int readCount = 0;
			int percent = 0;
			int progress = 0;
			showNotification();
			// getContentLength returns -1 when the server sends no length, so the bar is switched
			// to indeterminate mode.
			if (length <= 0) {
				// Unknown size: the bar runs without a percentage.
				notification.contentView.setProgressBar(R.id.notification_loader_pb, 100, 0, true);
				manager.notify(20002, notification);
			}
			while (true) {
				len = is.read(buf);
				readCount += len;
				// Percent of bytes received so far. For example, 1,500,000 of 3,000,000 bytes
				// gives 50.
				percent = (int) ((readCount / (float) length) * 100);
				// The notification is redrawn only when the percent has grown by more than 3 since
				// the last redraw, or reaches 100. This limits notify calls; from 10, the next
				// redraw is at 14.
				if (percent == 100 || percent - progress > 3) {
					progress = percent;
					setProgress(progress);
					Log.e("Progress", progress + "");
				}
				mHandler.sendEmptyMessage(1);
				// read returns -1 at the end of the stream. The loop then ends before anything is
				// written for that pass.
				if (len <= 0) {
					break;
				}
				mIsDownloading = true;
				fos.write(buf, 0, len);
			}
			manager.cancel(20002);

			fos.flush();
			// The output is flushed and closed before installApk, so the installer reads a
			// complete archive.
			fos.close();
			is.close();
			installApk();
			mIsDownloading = false;

			// Marks this version as fully downloaded, so a later start for the same version
			// installs from the cache.
			SharedPreferences.Editor edit = preference.edit();
			edit.putBoolean("Download", true);
			edit.putString("version", version);
			edit.commit();
			intent.setAction("action_download_finished");

		} catch (Exception e) {
			e.printStackTrace();
			// manager is still null if the failure came before showNotification ran.
			if (manager != null) {
				manager.cancel(20002);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DialogUtil.showShortToast(getApplicationContext(), R.string.download_file_failed);
				}
			});
			mIsDownloading = false;
			// Clears both marks, so a partly written file is never taken as complete.
			SharedPreferences.Editor edit = preference.edit();
			edit.putBoolean("Download", false);
			edit.putString("version", null);
			edit.commit();
		} finally {
			// On the success path these streams are already closed. closeQuietly skips null and
			// logs any IOException.
			closeQuietly(fos);
			closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.w("UpdateService", e);
		}
	}

	/**
	 * Set by showNotification and null until a download begins.
	 */
	NotificationManager manager;
	Notification notification;

	/**
	 * Created while the service object is built on the main thread, so Runnables posted to it,
	 * such as the failure toast, run there and not on the worker. Message 2 calls installApk.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2:
				installApk();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sets the bar and the label to the given percent under notification id 20002, and removes the
	 * notification at 100.
	 */
	public void setProgress(int progress) {
		notification.contentView.setProgressBar(R.id.notification_loader_pb,
				100, progress, false);
		notification.contentView.setTextViewText(R.id.notification_loader_text,
				getString(R.string.kss_update_label_updating, progress));
		manager.notify(20002, notification);
		if (progress == 100) {
			manager.cancel(20002);
		}
	}

	/**
	 * Must run before setProgress, which uses notification and manager. The custom layout shows
	 * the logo, a bar at 0 and a 0 percent label, and tapping it opens IndexActivity.
	 */
	public void showNotification() {
		notification = new Notification(R.drawable.svg_logo, getString(R.string.kss_update_label_exist_new_version),
				System.currentTimeMillis());
		notification.icon = R.drawable.svg_logo;
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.kss_notification_loder);
		notification.contentView.setProgressBar(R.id.notification_loader_pb,
				100, 0, false);
		notification.contentView.setImageViewResource(R.id.notification_icon,
				R.drawable.svg_logo);
		notification.contentView.setTextViewText(R.id.notification_loader_text,
				getString(R.string.kss_update_label_updating, 0));
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, IndexActivity.class), 0);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(20002, notification);
	}
}
