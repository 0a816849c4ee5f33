/*
 * Shows a local file in a WebView, taking the path from the "path" intent extra. Loading is posted
 * through mHandler, and an empty path becomes a network-error toast before the screen closes.
 * Links under the current page's directory load in place and raise mInnerLinkDepth, so Back can
 * step through them. Other links go to an external browser. A gesture detector sees every touch so
 * that a double tap can zoom in or zoom fully out.
 */
package cn.ks.yun.android.document;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;

public class ViewDocumentActivity extends BasicActivity implements DialogInterface.OnCancelListener,
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	
	private GestureDetector mDetector;
	private WebView mBrowser;
	private WebSettings mSetting;
	private String mFilePath;
	
	/**
	 * Counts in-view navigations that Back may undo. It is raised in shouldOverrideUrlLoading and
	 * lowered in onKeyDown.
	 */
	private int mInnerLinkDepth = 0;
	
	/**
	 * Message codes: 0 means download failure, 1 means load the path in obj, and 2 means network
	 * error. Codes 0 and 2 both close the screen.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showMsgToast(getString(R.string.web_view_download_fail));
				finish();
				break;
			case 1:
				String path = (String) msg.obj;
				initData(path);
				break;
			case 2:
				showMsgToast(getString(R.string.net_error));
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDetector = new GestureDetector(this);
		
		mBrowser = (WebView) this.findViewById(R.id.view_document);
		mBrowser.setInitialScale(100);
		mBrowser.setWebChromeClient(mWebChromeClient);
		mBrowser.setWebViewClient(new MyWebViewClient());
		
		mSetting = mBrowser.getSettings();
		mSetting.setJavaScriptEnabled(true);

		mFilePath = this.getIntent().getStringExtra("path");
		// Posting instead of calling initData directly runs the load after onCreate returns, on a
		// later pass of the main loop.
		mHandler.obtainMessage(1, mFilePath).sendToTarget();
	}

	private void initData(String path) {
		if (path == null || path.length() == 0) {
			loadErrorMessage();
			return;
		}
		
		mBrowser.loadUrl("file://" + path);
		mSetting.setBuiltInZoomControls(true);
	}
	
	@Override
	public int getContentViewID() {
		return R.layout.activity_document_view;
	}
	
	@Override
	protected String getPageReportName() {
		return "ViewDocument";
	}
	
	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false; 
		// Back is consumed only while there are counted inner links and the WebView has history.
		// Otherwise the activity handles it normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && mInnerLinkDepth > 0 && mBrowser.canGoBack()) {
			mBrowser.goBack();
			mInnerLinkDepth--;
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	private void loadErrorMessage() {
		mHandler.sendEmptyMessage(2);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored, so the WebView still receives every event.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		mBrowser.requestLayout();
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Below about 100% scale, one zoom-in step is taken. At 100% or more, it zooms out step by
		// step until the scale stops changing by 0.01 or drops to 0.2. For example, 1.5 shrinks
		// until the minimum scale is reached.
		if (mBrowser.getScale() < 0.99) {
			mBrowser.zoomIn();
			return true;
		}
		float lastScale = mBrowser.getScale();
		while (lastScale > 0.2) {
			mBrowser.zoomOut();
			float scale = mBrowser.getScale();
			if (Math.abs(scale-lastScale) < 0.01) {
				return true;
			}
			lastScale = scale;
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}
	
	WebChromeClient mWebChromeClient = new WebChromeClient() {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	};
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean openedExternally = false;
			boolean innerLink = false;
			if (mFilePath != null && mFilePath.length() <= url.length()) {
				String prefix = url.substring(0, mFilePath.length());
				if (prefix.compareToIgnoreCase(mFilePath) ==0) {
					innerLink = true;
				}
			}
			
			if (innerLink) {
				mInnerLinkDepth ++;
			} else {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					// Returning true stops the WebView from loading the URL. If no activity can
					// open it, the WebView loads it itself and the depth is counted, so Back can
					// return.
					startActivity(browserIntent);
					openedExternally = true;
				} catch (ActivityNotFoundException e) {
					mInnerLinkDepth ++;
				}
			}
			return openedExternally;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			int slash = url.lastIndexOf('/');
			// Keeps the directory of the loaded page, including its trailing slash, as the prefix
			// for the next inner-link test. A URL with no slash is kept whole.
			mFilePath = slash >= 0 ? url.substring(0, slash + 1) : url;
		}
	}
}
