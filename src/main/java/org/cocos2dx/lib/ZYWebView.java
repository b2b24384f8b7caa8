/*
 * A singleton that places one WebView at a pixel rectangle inside the FrameLayout given to
 * setActivity, and loads pages into it. setActivity must run before displayWebView, which creates
 * the view on first use and only repositions it on later calls. updateURL and removeWebView post
 * their work to the UI thread, and after a removal the next displayWebView builds a fresh view.
 * displayWebView touches views directly, so it needs to be called on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ZYWebView {

	private WebView m_webView;
	private LinearLayout m_webLayout;
	private static Activity m_activity;
	private static FrameLayout mLayout = null;

	private static ZYWebView m_instance;
	public static void setActivity(Activity ac, FrameLayout layout){
		m_activity = ac;
		mLayout = layout;
		Log.e("zwebView","setActivity is" + m_activity);
	}

	
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static Object getZYWebView(){
		if(m_instance == null){
			m_instance = new ZYWebView();
		}
		Log.e("getZYWebView","getZYWebView is" + m_activity);
		return m_instance;
	}

	
	public void displayWebView(int x, int y, int width, int height) {
		Log.e("ZYWebDbg", "showWebView");
		Log.e("zwebView","displayWebView is" + m_activity);

		if(m_activity == null){
			Log.e("ZYWebDbg", "showWebView m_activity is null.");
		}else{
			Log.e("ZYWebDbg", "showWebView m_activity is ok.");
		}

		try{
			// The view is added to the layout once; later calls only change its layout params.
			if (m_webView == null) {

				m_webView = new WebView(m_activity);

				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

				// 添加WebView视图
				mLayout.addView(m_webView, lParams);
			}

			// Through TOP|LEFT gravity, x and y act as pixel offsets from the top-left corner, and
			// width and height set the size in pixels.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			// 设置位置的左边距和上边距
			params.leftMargin = x;
			params.topMargin = y;
			params.width = width;
			params.height = height;
			params.gravity = Gravity.TOP | Gravity.LEFT;

			// 设置WebView显示的位置与尺寸
			m_webView.setLayoutParams(params);

			// WebView 背景为透明色
			m_webView.setBackgroundColor(Color.TRANSPARENT);



			// WebView加载不同缓存模式的方法

			m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


			m_webView.getSettings().setJavaScriptEnabled(true);

			// Loading every link in the same view keeps navigation inside the game instead of
			// opening a browser.
			m_webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

		}catch (IllegalArgumentException ex) {
			// Only IllegalArgumentException is caught, and the default page load is skipped then.
			Log.w("webview", "Unable to open content: " + ex);
			return;
		}

		// The default page opens only in a view that shows no page yet, so moving the view keeps
		// the page that updateURL loaded.
		if (m_webView != null && m_webView.getUrl() == null) {
			m_webView.loadUrl("http://www.baidu.com");
		} 
	}
	

	public void updateURL(final String nURL) {
		Log.e("ZYWebDbg", "updateURL" + nURL);
		// If the view has not been created yet or was removed, the URL is dropped.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_webView != null) {
					m_webView.loadUrl(nURL);
				}
			}
		});
	}
	
	
	/**
	 * Acts only when m_webView is set. It then removes it from mLayout and destroys it on the UI
	 * thread, so a later displayWebView creates a new one.
	 */
	public void removeWebView() {
		Log.e("ZYWebDbg", "removeWebView");
		if (m_webView != null) {

			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					mLayout.removeView(m_webView);

					m_webView.destroy();
					m_webView = null;
				}
			});

		}
	}
}
