/*
 * Opens a link from a chat message in a full-screen WebView, loading whatever follows the
 * "zaltetro_uid=" marker in the launching intent's data URI.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * @ClassName: KFWebViewActivity
 * @Description: 打开聊天消息中的链接，zaltetro_uid=后面是网址
 */

public class KFWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);
		String uri = getIntent().getDataString();
		webView.loadUrl(uri.substring(uri.indexOf("zaltetro_uid=") + "zaltetro_uid=".length()));
	}
}
