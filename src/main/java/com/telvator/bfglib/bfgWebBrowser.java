/*
 * Runs an activity that shows a WebView under a Back button, covering it with a logo image and a
 * pulsing loading text until the page has loaded. onCreate reads the start URL from the
 * START_URL_EXTRA_KEY extra, builds the views in code and starts the first load. The activity is
 * itself a Runnable that mHandler runs every 500 ms until the WebView reports full progress. After
 * a further kAnimTime it fades out the cover and the text. onAnimationEnd either hides a faded
 * view or reverses the text fade to keep it pulsing. Leaving by the Back button or the back key
 * tells bfgManagerInternal to remove the browser.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, 
														  Animation.AnimationListener,
														  Runnable
{
	private bfgWebViewClient mWebViewClient;
	private String mStartPage;
	private WebView mWebView;
	private String mUrl;
	private RelativeLayout mRootLayout;
	private Button mBackBtn;
	
	/**
	 * Cover views: the image, or mLoadingBG when no image exists, plus the text, drawn over the
	 * page until it loads.
	 */
	private ImageView  mLoadingImage;
	private TextView mLoadingText;
	private GradientRelativeLayout mLoadingBG;
	/**
	 * Set when the last text fade starts, so that onAnimationEnd hides the text instead of
	 * starting the opposite fade.
	 */
	private boolean mbFinalTextAnim;
	
	/**
	 * True while the current text animation runs from opaque to clear; flipped after each pass to
	 * alternate direction.
	 */
	private boolean   mbTextFadeOut;
	private AlphaAnimation mAnimImage;
	private AlphaAnimation mAnimText;
	
	/**
	 * False while polling load progress; true once the page hit 100, so that the next run() starts
	 * the closing fades.
	 */
	private boolean mDismissLoading;
	private Handler mHandler;
	
	public static final String START_URL_EXTRA_KEY = "startURL";
	
	private static final int kTextDPISize = 26;
	
	private static final int kAnimTime         = 1000; // time (in ms) of each animation.
	/**
	 * View ids that the RelativeLayout BELOW rules point at to place the web view and the cover
	 * under the button.
	 */
	private static final int BACK_BTN  = 5000;
	private static final int WEB_VIEW  = 5001;
	
	//extra left padding for the back button, indexed by screen resolution type
	private static final int kBackButtonLeftPadding[] = { 12,  26,  26,  22 };
	
	/**
	 * Sends every link the page follows back to the activity so it loads inside this same WebView.
	 */
	private class bfgWebViewClient extends WebViewClient
	{
		private bfgWebBrowser hostActivity;
		public void setHostActivity(bfgWebBrowser activity)
		{
			hostActivity = activity;
		}
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Returns true, as handleWebClientUrl does, so the WebView skips its default handling
			// of the URL; the page has already been loaded there by hand.
			return hostActivity.handleWebClientUrl(url);
		}
	}
	
	/**
	 * Loads the URL in the existing WebView and reports it as handled.
	 */
	public boolean handleWebClientUrl( String url )
	{
		mWebView.loadUrl(url);
	    return true;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//check for start page info
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			// The current mStartPage is the default, so a missing key leaves it unchanged.
			mStartPage = extras.getString( START_URL_EXTRA_KEY, mStartPage );
		}
		
		if( mStartPage != null)
		{
			mUrl = mStartPage;
		}
		
		// Used below as the index into kBackButtonLeftPadding, so it must be 0 to 3.
		final int screenSize = bfgUtils.sharedInstance().getScreenResolutionType();
		
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);
		
		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);		
		mWebView.setWebViewClient(mWebViewClient);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled( true );
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		ViewGroup.LayoutParams rViewLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				  													ViewGroup.LayoutParams.MATCH_PARENT);
		
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(rViewLP);
		
		// Create the background state-based images for the button 
	    Drawable rDownDrawable = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down" ));
	    Drawable rFocusDrawable = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back" ));
	    Drawable rDefaultDrawable = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back" ));
	    
		// A StateListDrawable uses the first state that matches, so pressed must come before
		// focused and focused before the plain enabled image.
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, rDownDrawable);
		stateDrawable.addState(new int[]{android.R.attr.state_focused}, rFocusDrawable);
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, rDefaultDrawable);
		
		RelativeLayout.LayoutParams backBtnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable( stateDrawable );
		mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[screenSize],
							mBackBtn.getPaddingTop(), 
							mBackBtn.getPaddingRight(), 
							mBackBtn.getPaddingBottom());
		
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(backBtnLayoutParams);			
		mRootLayout.addView(mBackBtn);
		
		
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With BELOW and ALIGN_PARENT_BOTTOM the web view stretches from under the button to the
		// bottom of the screen.
		webViewLayoutParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		webViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(webViewLayoutParams);
		mRootLayout.addView(mWebView);
		
		setContentView(mRootLayout);
		
		mWebView.loadUrl(mUrl);
		mHandler = new Handler();
		// First progress check runs 500 ms after the load starts.
		mHandler.postDelayed(this, 500 );
			
		RelativeLayout.LayoutParams loadingImgLayoutParams;
		// Added after the web view, so it draws on top of it and hides the page; placed below the
		// button so Back stays usable.
		loadingImgLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		loadingImgLayoutParams.addRule(RelativeLayout.BELOW,BACK_BTN);
		mLoadingImage = new ImageView(this);
		mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
		mLoadingImage.setPadding( 50, 90, 50, 10);
		mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		mLoadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE );			
		mLoadingImage.setLayoutParams(loadingImgLayoutParams);
		mRootLayout.addView(mLoadingImage);

		RelativeLayout.LayoutParams loadingTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingTextLayoutParams.addRule(RelativeLayout.BELOW,BACK_BTN);
		loadingTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
		mLoadingText = new TextView( this );
		mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
		mLoadingText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, kTextDPISize);
		mLoadingText.setTextColor(Color.WHITE);
		mLoadingText.setPadding( 0, 0, 0, 0);
		mLoadingText.setLayoutParams(loadingTextLayoutParams);
		mRootLayout.addView(mLoadingText);
		// Text starts fading from opaque to clear over 1000 ms, matching mbTextFadeOut set to true
		// below.
		mAnimText = new AlphaAnimation( 1, 0 );
		mAnimText.setDuration( kAnimTime );
		mAnimText.setRepeatCount( 0 );
		mAnimText.setAnimationListener( this );
		mLoadingText.startAnimation( mAnimText );
		mbTextFadeOut = true;
		mDismissLoading = false;	
	}
	
	@Override
	public void onBackPressed()
	{
		// Lets the activity close, then tells the manager the browser is gone.
		super.onBackPressed();
		((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
	}
	
	@Override
	public void onClick(View view)
	{
	    // Closes the activity, has the manager drop the browser, then reports the finished
	    // activity.
	    if (view == mBackBtn)
	    {
	        // release the webbrowser
	    	this.finish();
	    	((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
	    	bfgManager.activityFinished( this );
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// not implemented here.
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// not implemented here.
	}

	@Override
	public void onAnimationEnd(Animation animation ) 
	{
		//if background image animation
		if( animation == mAnimImage )
		{
			// Cover fade is done: hide whichever view carried it so the page is left shown.
			mAnimImage.reset();
			if( mLoadingImage != null )
			{
				mLoadingImage.setAnimation( null );
				mLoadingImage.setVisibility( View.INVISIBLE );
			}
			else
			{
				mLoadingBG.setAnimation( null );
				mLoadingBG.setVisibility( View.INVISIBLE );
			}
			
			mAnimImage = null;
		}
		// if text is the animation causing onEnd
		else if( animation == mAnimText )
		{
			// if finalanimation, remove from screen
			if( mbFinalTextAnim )
			{
				mAnimText.reset();
				mLoadingText.setAnimation( null );
				mLoadingText.setVisibility( View.INVISIBLE );
				
				mAnimText = null;
			}
			else
			{
				mAnimText.reset();
				mLoadingText.setAnimation( null );
				
				// toggle the fade direction
				mbTextFadeOut = !mbTextFadeOut;

				// set up the animations
				final float fAlphaFrom = ( mbTextFadeOut ? 1.0f : 0.0f );
				final float fAlphaTo   = ( mbTextFadeOut ? 0.0f : 1.0f );
				
				// animation run on the main thread. 
				mHandler.post(new Runnable() {
					@Override
					public void run() 
					{
					
						mAnimText = new AlphaAnimation( fAlphaFrom, fAlphaTo );
						mAnimText.setDuration( kAnimTime );
						mAnimText.setRepeatCount( 0 );
						mAnimText.setAnimationListener( bfgWebBrowser.this );
						mLoadingText.startAnimation( mAnimText );
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the progress polling so run() does not touch views after the activity is
		// destroyed.
		mHandler.removeCallbacks(this);
	}
	
	@Override
	public void run() 
	{
		if( mWebView != null )
		{
			if( !mDismissLoading )
			{
				// getProgress counts from 0 to 100; 100 means the page finished loading.
				if( mWebView.getProgress() == 100 )
				{
					mDismissLoading = true;
					// Waits one more kAnimTime (1000 ms) before fading, so a load seen done at the
					// 1500 ms check starts its fade near 2500 ms.
					mHandler.postDelayed(this, kAnimTime );
				}
				else
				{
					//retry in 0.5s
					mHandler.postDelayed(this, 500 );
				}
			}
			else
			{
				// No repost from here on, so polling ends once the closing fades begin.
				if( mLoadingImage != null || mLoadingBG != null )
				{
					mAnimImage = new AlphaAnimation( 1, 0 );
					mAnimImage.setDuration( kAnimTime );
					mAnimImage.setRepeatCount( 0 );
					mAnimImage.setAnimationListener( this );
					if( mLoadingImage != null )
					{
						mLoadingImage.startAnimation( mAnimImage );
					}
					else 
					{
						mLoadingBG.startAnimation( mAnimImage );
					}
				}
				if( mLoadingText != null )
				{
					// stop the current animation because we are going to animate to 0.0f opacity
					if( mAnimText != null )
					{
						// The pulsing fade is cut short, since the text now always fades from
						// fully opaque to clear.
						mAnimText.cancel();
					}
					mbFinalTextAnim = true;

					// create a new one
					mAnimText = new AlphaAnimation( 1, 0 );
					mAnimText.setDuration( kAnimTime );
					mAnimText.setRepeatCount( 0 );
					mAnimText.setAnimationListener( this );
					mLoadingText.startAnimation( mAnimText );
				}
			}
		}
	}
}
