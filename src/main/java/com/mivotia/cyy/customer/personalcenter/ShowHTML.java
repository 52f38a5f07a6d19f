/*
 * Shows a page whose URL and title come from the launching intent, in a WebView with JavaScript
 * turned off.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.TitleCommon;

public class ShowHTML extends BaseSubmitActivity
{
	private WebView wv;
	private String html;
	private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState, R.layout.showhtml,
				R.string.xieyititle);
	}


	private void Init()
	{
		wv = (WebView) findViewById(R.id.wv_html);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(false);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// 如果不设置WebViewClient，请求会跳转系统浏览器
		wv.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loads followed links inside this WebView; returning true stops the default
				// handling.
				wv.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
			}
		});
		// html holds a URL rather than markup, since it is passed to loadUrl.
		wv.loadUrl(html);
		wv.requestFocus();
	}
	@Override
	public void initControl()
	{
		// Both extras must be present, since toString on a missing one throws before the page
		// loads.
		html = getIntent().getStringExtra("html").toString();
		title = getIntent().getStringExtra("title").toString();
		TitleCommon.th.getTv_back_title().setText(title);
		Init();
	}
}
