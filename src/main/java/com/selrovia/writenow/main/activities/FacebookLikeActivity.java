/*
 * Shows a Facebook Like plugin in a WebView and hides the page behind a loading message until it
 * settles. onCreate sets up the layout, clears cookies, configures the WebView and creates the
 * fade animations and a two-second timer, then starts the load. The web view client's page
 * callbacks cancel and restart that timer and set loadFailed; when the timer runs out
 * uninterrupted, the message fades out and the page fades in. The chrome client puts pop-up
 * windows into a second WebView added to the layout and reloads the plugin when that window
 * closes.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;

public class FacebookLikeActivity extends Activity {

	private LinearLayout linearLayout;
	private TitleHeader title;
	private HeaderBar header;
	private TextView info;
	private NoteButtonBar buttonBar;
	private TextView progress;
	private WebView webView;
	
	/**
	 * Each finished page load restarts this timer and each new load cancels it, so the page is
	 * shown only after a quiet period with no further loads.
	 */
	private CountDownTimer stablizationTimer; // used to ensure the site is completely loaded before the loading message is removed
	/**
	 * Passed as both total time and tick interval, so the timer works as one two-second delay.
	 */
	private static final long LOAD_STABLIZATION_TIME = 2000; // 2 seconds
	/**
	 * Read by onPageFinished to decide whether the reveal timer may start.
	 */
	private boolean loadFailed; // set when the current load reported an error
	
	/**
	 * Both animations are shared by every view that animateView fades, so their listener is
	 * replaced on each call.
	 */
	private Animation fadeIn;
	private Animation fadeOut;
	
	private Handler javaScriptHandler;
	
	/**
	 * The encoded href is the page to like; box_count layout at 72 by 72 pixels, without faces or
	 * a send button.
	 */
	private static final String FACEBOOK_LIKE_URL = "https://www.facebook.com/plugins/like.php?href=https%3A%2F%2Fwww.facebook.com%2FExampleStudio&send=false&layout=box_count&width=72&show_faces=false&font&colorscheme=light&action=like&height=72";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Must run before the ThemeManager colours and font scale are read below.
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		// The sync manager is created before getInstance, then every WebView cookie is cleared, so
		// the plugin loads with no session kept from an earlier visit.
		CookieSyncManager.createInstance(this);
	    CookieManager cookieManager = CookieManager.getInstance();
	    
	    cookieManager.removeAllCookie();
		
		setContentView(R.layout.facebook_like_activity);
		
		linearLayout = (LinearLayout) findViewById(R.id.facebook_like_linear_layout);
		linearLayout.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		title = (TitleHeader) findViewById(R.id.facebook_like_title);
		title.lock();
		title.setText("Like Us on Facebook");
		
		header = (HeaderBar) findViewById(R.id.facebook_like_header_bar);
		header.setTitle("visit facebook page");
		// Tapping the header opens the page in whatever app handles ACTION_VIEW for that address.
		header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Visit us on facebook
				FacebookLikeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleStudio")));
			}
			
		});
		
		buttonBar = (NoteButtonBar) findViewById(R.id.facebook_like_button_bar);
		buttonBar.enableTopDivider();
		buttonBar.setPositiveButton("Close", new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Doesn't like our page, close activity
				FacebookLikeActivity.this.finish();
			}
			
		});
		
		info = (TextView) findViewById(R.id.facebook_like_info);
		// Text size is 22 times the theme's font scale, so it follows the current theme.
		SharedFunctions.buildTextView(info, 22 * ThemeManager.FONT_SIZE_SCALE);
		info.setText("Like our Facebook page and unlock the font changer for free!");
		
		progress = (TextView) findViewById(R.id.facebook_like_progress);
		SharedFunctions.buildTextView(progress, 22 * ThemeManager.FONT_SIZE_SCALE);
		progress.setTextColor(Color.GRAY);
		progress.setGravity(Gravity.CENTER_HORIZONTAL);
		// Starts invisible so that onPageStarted, which checks for INVISIBLE, fades it in.
		progress.setVisibility(View.INVISIBLE);
		progress.setText("Loading, one moment please...");
		
		webView = (WebView) findViewById(R.id.facebook_like_webview);
		// Stays hidden until the stabilization timer finishes.
		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		setupWebView();
		
		//Binding animations
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		//Binding a timer to provide an additional few seconds for the html to instantiate
		stablizationTimer = new CountDownTimer(LOAD_STABLIZATION_TIME, LOAD_STABLIZATION_TIME) {

			@Override
			public void onFinish() {
				// Runs only if no other load started within the two seconds after the last finish.
				animateView(progress, false);
				animateView(webView, true);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Not interested in a tick
			}
			
		};
		

		
		// Loaded last because the callbacks it triggers use the timer, animations and views set up
		// above.
		webView.loadUrl(FACEBOOK_LIKE_URL);
	}
	
	private void setupWebView() {
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setSaveFormData(false);
	     webSettings.setSavePassword(false);
	     
	 	// The plugin needs JavaScript; scripts still may not open windows on their own.
	 	webSettings.setJavaScriptEnabled(true);
	 	webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
	 	webSettings.setSupportMultipleWindows(false);
	 	
	 	webSettings.setLoadsImagesAutomatically(true);
	 	
	 	webSettings.setSupportZoom(false);
	 	
	 	webView.setWebViewClient(new FacebookWebViewClient());
	 	webView.setWebChromeClient(new FacebookChromeClient());
	 	
	 	webView.setHorizontalScrollBarEnabled(false);
	 	webView.setVerticalScrollBarEnabled(false);
	}
	
	private class FacebookWebViewClient extends WebViewClient {

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Every navigation, including redirects, is loaded in the same view rather than handed
		    // to another app; returning true marks it as handled here.
		    view.loadUrl(url);
		    
		    return true;
		}
		
		@Override
	    public void onPageStarted(final WebView view, String url, Bitmap favicon) 
		{
			//Cancelling the timer
			stablizationTimer.cancel();
			loadFailed = false;
			
			// The visibility checks keep the fade from replaying on a view already in the target
			// state.
			if(webView.getVisibility() == View.VISIBLE) {
				animateView(webView, false);
			}
			
			if(progress.getVisibility() == View.INVISIBLE) {
				animateView(progress, true);
			}
			
			Log.e("ExampleStudio", "Webpage started loading. Url: " + url);
	    }
		
		@Override
		public void onPageFinished(final WebView view, String url)
		{
			//Starting the timer
			stablizationTimer.cancel();
			if(!loadFailed) {
				stablizationTimer.start();
			}
			
			Log.e("ExampleStudio", "Webpage finished loading. Url: " + url);
		}
		
		@Override
		public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl)
		{
			// Set before cancelling so that a later onPageFinished for this load does not restart
			// the timer.
			loadFailed = true;
			stablizationTimer.cancel();
			
			if(webView.getVisibility() != View.GONE) {
				animateView(webView, false);
			}
			
			if(progress.getVisibility() == View.GONE) {
				animateView(progress, true);
			}
			
			// The loading text is replaced in the same view, so the error shows wherever the
			// loading message was.
			progress.setText("Sorry, an error occurred while loading the Facebook webpage. Please try again later.");
			Log.e("ExampleStudio", "Webpage received error.");
		}
		
	}
	
	private class FacebookChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		    
		}
		
		@Override
	    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			Log.e("ExampleStudio", "Facbeook is trying to open a new window.");
			
			// The pop-up view gets the same web view client, so its loads also drive the timer and
			// the loading message, and it is added below the existing views.
			WebView newWebView = new WebView(getApplicationContext());
            WebSettings webSettings = newWebView.getSettings();
            
            webSettings.setJavaScriptEnabled(true);
            
            newWebView.setWebViewClient(new FacebookWebViewClient());
            newWebView.setWebChromeClient(this);
            linearLayout.addView(newWebView);

            // The new view is returned through the transport in the message, and sendToTarget
            // completes the request.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
			
	        return true;
	    }
		
		@Override
        public void onCloseWindow(WebView view) {
			Log.e("ExampleStudio", "Login was probably successful, return to the like button");
			
			// Removing the pop-up and reloading the plugin lets it be shown again in the main
			// view.
			linearLayout.removeView(view);
			webView.loadUrl(FACEBOOK_LIKE_URL);
        }

	}
	
	//Part of JavaScriptInterface also running in a separate thread.
	final class JavaScriptInterface {

	    public void processHTML(String html) {
	    }

	    /**
	     * Runs the page's wave() function through a javascript: URL, posted via javaScriptHandler
	     * instead of loaded directly.
	     */
	    public void clickOnAndroid() {
	    	javaScriptHandler.post(new Runnable() {
	            public void run() {
	            	webView.loadUrl("javascript:wave()");   
	            }
	        });
	    }

	}
	
	//Handles simple fade-in and fade-out animations.
	private void animateView(final View view, final boolean visible) {
		Animation animation = visible ? fadeIn : fadeOut; //choosing which animation to play
		
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// A fading-out view becomes INVISIBLE only at the end, so the fade is seen; a
				// fading-in view is made VISIBLE at the start for the same reason.
				if(!visible) {
					view.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Refrain from implementing an onRepeat function, not used.
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if(visible) {
					view.setVisibility(View.VISIBLE);
				}
				
			}

		});

		view.startAnimation(animation);

	}
}
