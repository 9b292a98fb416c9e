/*
 * Shows a deal's page in a WebView and gives it browser-style back, forward and refresh controls.
 * onCreate builds the URL from the product id in the launching intent. A WebViewClient re-checks
 * the history on every page start and finish, so the two arrow images always show whether going
 * back or forward is possible. The activity also keeps MainActivity's shared connectivity receiver
 * registered between onStart and onStop, with Analytics start and stop reports at the same two
 * points.
 */
package com.app.multideal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The suppression covers the setJavaScriptEnabled(true) call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled") public class DealWebViewActivity extends Activity{

	//Class attributes
	WebView deal_web_view;
	ImageView left_arrow;
	ImageView right_arrow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.deal_webview);
		
		//In case the device is a phone, set vertical orientation
		if (!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		left_arrow = (ImageView)findViewById(R.id.webview_left_arrow);
		right_arrow = (ImageView)findViewById(R.id.webview_right_arrow);

		deal_web_view = (WebView)findViewById(R.id.deal_webview);
		deal_web_view.setWebViewClient(new WebViewClient() {
		
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The arrow refresh below runs in both onPageStarted and onPageFinished. This is
				// because canGoBack and canGoForward can change once a navigation or redirect
				// commits.
				super.onPageStarted(deal_web_view, url, favicon);
				
				//enable or disable back and forward buttons if possible
				if (view.canGoBack()){
					left_arrow.setEnabled(true);
					left_arrow.setImageResource(R.drawable.left_browser_arrow_white);
				}
				else{
					left_arrow.setEnabled(false);
					left_arrow.setImageResource(R.drawable.left_browser_arrow_gray);
				}
				
				if (view.canGoForward()){
					right_arrow.setEnabled(true);
					right_arrow.setImageResource(R.drawable.right_browser_arrow_white);
				}
				else{
					right_arrow.setEnabled(false);
					right_arrow.setImageResource(R.drawable.right_browser_arrow_gray);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(deal_web_view, url);
				
				//enable or disable back and forward buttons if possible
				if (view.canGoBack()){
					left_arrow.setEnabled(true);
					left_arrow.setImageResource(R.drawable.left_browser_arrow_white);
				}
				else{
					left_arrow.setEnabled(false);
					left_arrow.setImageResource(R.drawable.left_browser_arrow_gray);
				}
				
				if (view.canGoForward()){
					right_arrow.setEnabled(true);
					right_arrow.setImageResource(R.drawable.right_browser_arrow_white);
				}
				else{
					right_arrow.setEnabled(false);
					right_arrow.setImageResource(R.drawable.right_browser_arrow_gray);
				}
			}
			 
			
		});
		
		deal_web_view.getSettings().setJavaScriptEnabled( true );
		//These three instructions are needed to make web view to behave properly
		deal_web_view.getSettings().setUseWideViewPort(true);
		deal_web_view.setInitialScale(1);
		deal_web_view.getSettings().setBuiltInZoomControls(true);
		
		// If the intent carries no id, getStringExtra gives null and string concatenation produces
		// the literal text "id=null".
		String product_id = getIntent().getStringExtra(getString(R.string.deal_id_key));
		deal_web_view.loadUrl(getString(R.string.link_deal_redirect)+"?id="+product_id);

		setNavigationButtonListener();
	}
	
	
    @Override
    protected void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        
        // The receiver is the static one held by MainActivity, so this activity registers the same
        // object while it is visible.
        registerReceiver(MainActivity.connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }
    
	private void setNavigationButtonListener(){
		
		left_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deal_web_view.goBack();
			}
		});
		
		right_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deal_web_view.goForward();
			}
		});
		
		findViewById(R.id.webview_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deal_web_view.reload();
			}
		});
		
	
	}

	
	@Override
	public void onBackPressed(){
		
		try{
			//Unregister MainActivity connection receiver
			unregisterReceiver(MainActivity.connection_controller);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		
		finish();
	}
	
	@Override
	protected void onStop(){
		// Report the activity stop to Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// The catch also covers a stop that follows a back press, when the receiver has already
		// been removed.
		try{
			//Unregister MainActivity connection receiver
			unregisterReceiver(MainActivity.connection_controller);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		super.onStop();
	}

}
