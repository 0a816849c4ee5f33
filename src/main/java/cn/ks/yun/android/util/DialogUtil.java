/*
 * Static helpers for toasts and dialogs. Toasts come in short and long durations, and each takes
 * either text or a string resource id. showAlertDialog and showConfirmDialog show their dialog at
 * once. progressDialog only builds one and leaves showing it to the caller.
 */
package cn.ks.yun.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.ks.yun.android.R;
import cn.ks.yun.widget.CustomDialog;

public class DialogUtil {
	public static void showShortToast(Context ctx, String content) {
		Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context ctx, int content) {
		Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context ctx, String content) {
		Toast.makeText(ctx, content, Toast.LENGTH_LONG).show();
	}

	public static void showLongToast(Context ctx, int content) {
		Toast.makeText(ctx, content, Toast.LENGTH_LONG).show();
	}

	/**
	 * Titled with the notice string and not cancellable, so Back does not close it and the single
	 * button is the way out.
	 */
	public static void showAlertDialog(Context ctx, String msg,
			String button, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getResources().getString(R.string.notice));
		builder.setMessage(msg);
		builder.setPositiveButton(button, listener);
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Uses the app's CustomDialog builder with a confirm and a cancel button, each calling its own
	 * listener.
	 */
	public static void showConfirmDialog(Context ctx, String msg,
			DialogInterface.OnClickListener oklistener, DialogInterface.OnClickListener cancellistener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(ctx);
		builder.setTitle(R.string.notice)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, oklistener)
				.setNegativeButton(R.string.cancel, cancellistener).show();
	}

	/**
	 * Defaults to cancellable by Back. Touches outside never cancel it, whichever overload is
	 * used.
	 */
	public static ProgressDialog progressDialog(Context ctx, int msg) {
		return progressDialog(ctx, msg, true);
	}
	
	public static ProgressDialog progressDialog(Context ctx, int msg, boolean cancellable) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(ctx.getString(msg));
		dialog.setCancelable(cancellable);
		return dialog;
	}

}
