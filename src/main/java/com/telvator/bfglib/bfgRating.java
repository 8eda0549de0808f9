/*
 * Decides when to ask the player to rate the app, and runs the chain of dialogs that follows. A
 * game event calls userDidSignificantEvent, which checks ratingConditionsHaveBeenMet and then
 * opens RatingsDialogFragment. Its yes button goes to rateApp, later and close go to later, and no
 * goes to showSurvey. The survey's submit opens ThankYouDialogFragment. The outer class and all
 * three fragments share the static flags RATINGS_PROMPT_OPEN and BFG_RATING_ENABLED, plus the
 * persisted "rating_happened" setting. The singleton must be created, for example by initialize(),
 * before any prompt can pass the enabled check.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgRating {
	private static final String TAG = "bfgRating";
	/**
	 * Marks a rating prompt as on screen so ratingConditionsHaveBeenMet will not open a second
	 * one. showRatingAlert and RatingsDialogFragment.onStart set it. later, rateApp,
	 * RatingsDialogFragment.onStop, the survey's close button and both thank-you buttons clear it.
	 */
	private static boolean RATINGS_PROMPT_OPEN = false;
	/**
	 * Static, so enableRatingsPrompt and disableRatingsPrompt on any instance change it for every
	 * caller; it stays false until the constructor has run.
	 */
	private static boolean BFG_RATING_ENABLED = false;
    private bfgRating() {
        BFG_RATING_ENABLED = false;
    	// Only a stored value of exactly 1 enables prompts, and a missing setting defaults to 1; a
    	// stored 0 or 2 leaves them off. Because the flag is static, building a new instance after
    	// destroy() overwrites an earlier enableRatingsPrompt or disableRatingsPrompt call.
    	int enabled = bfgSettings.getInteger("ratings_prompt", 1);
    	if (enabled == 1)
    		BFG_RATING_ENABLED = true;
    }
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
    public static final String BFG_RATING_BUTTON = "button";
    public static final String BFG_RATING_YES = "yes";
    public static final String BFG_RATING_NO = "no";
    public static final String BFG_RATING_LATER = "later";

    /**
     * Drops only the instance reference; both static flags keep their values until the next
     * sharedInstance() builds a new instance and re-reads the setting.
     */
    public static void destroy() {
    	z_sharedInstance = null;
    }
    /**
     * Turns prompts off for this run and stores "rating_happened", which
     * ratingConditionsHaveBeenMet and canShowMainMenuRateButton read, so prompts also stay off on
     * later launches.
     */
    private void disableRatingsPermanently() {
    	BFG_RATING_ENABLED = false;
    	bfgSettings.set("rating_happened", true);
    	bfgSettings.write();
    }
    /**
     * Creating the singleton is what loads BFG_RATING_ENABLED from the settings; before that,
     * ratingConditionsHaveBeenMet returns false.
     */
    public static void initialize() {
    	sharedInstance();
    }
    /**
     * Sends the button string ("yes", "no" or "later") to the reporting service under the
     * rate-prompt data type.
     */
    private void logForReporting(String button) {
            Hashtable<String, String> loggingMetadata = new Hashtable<String, String>();
            loggingMetadata.put(BFG_RATING_BUTTON, button);
            bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_RATE_PROMPT_TYPE, button);
    }
	protected static bfgRating z_sharedInstance = null;
	public static bfgRating sharedInstance() {
		// The lock on the class ensures that two threads calling this for the first time still end
		// up with a single instance.
		synchronized (bfgRating.class) {
			if (z_sharedInstance == null) {
				z_sharedInstance = new bfgRating();
			}
			return z_sharedInstance;
		}
	}
    /**
     * Reads only the persisted "rating_happened" flag, not BFG_RATING_ENABLED, so the menu button
     * stays available after disableRatingsPrompt until rateApp or showSurvey has run.
     */
    public boolean canShowMainMenuRateButton() {
        if (bfgSettings.getBoolean("rating_happened", false)) {
            return false;
        } else {
            return true;
        }
    }

    // If this is called, the bfgRating singleton will not trigger the ratings prompt on any game events.
    public void disableRatingsPrompt() {
        BFG_RATING_ENABLED = false;
    }
    public void enableRatingsPrompt() {
        BFG_RATING_ENABLED = true;
    }
    /**
     * The later and close buttons use this; rating stays enabled, so a later significant event can
     * prompt again.
     */
    public void later() {
    	logForReporting(BFG_RATING_LATER);
        RATINGS_PROMPT_OPEN = false;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null),0);
    }
    public void mainMenuGiveFeedback(Activity activity) {
        showSurvey(activity);
    }

    public void mainMenuRateApp() {
    	// Counts taps on the main-menu rate button separately, then takes the same "yes" path as
    	// the dialog's positive button.
    	bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_COUNT);
        rateApp();
    }
    // Opens the review URL from the settings and stops any further ratings prompts
    public void rateApp() {
        // The "yes" is logged even when no review URL is configured.
        logForReporting(BFG_RATING_YES);
        
        String reviewUrl = bfgSettings.getString("review_url", null);
        // Without a "review_url" setting nothing else happens: no closed notification, the open
        // flag stays as it is, and prompts are not disabled.
        if (reviewUrl != null) {
            // The session end event is recorded as "rate" before leaving the app for the review
            // page.
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(reviewUrl);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null),0);

            RATINGS_PROMPT_OPEN = false;
            disableRatingsPermanently();
        }
    }
    // Returns false if 1) the prompt is already open, 2) there is no suitable activity to show it on, 3) connection is bad, 4) a previous rating or survey has happened, 5) the prompt is disabled
    public boolean ratingConditionsHaveBeenMet(Activity activity) {
        // if prompt is currently open, don't respawn
    	boolean conditionsMet = true;
    	// The checks do not return early, so the reachability query below runs even when the
    	// prompt is already open.
    	if (RATINGS_PROMPT_OPEN)
    		conditionsMet = false;
        else if (activity != null) {
            // we have a view controller pointer, use it to check app state
        	if (activity instanceof bfgBrandingViewController)
        		conditionsMet = false; // don't prompt over the branding view controller
            else if (!(activity instanceof FragmentActivity))
            	conditionsMet = false; // don't want to spawn the activity if it's not fragmentactivity, because this is not compatible
        } 
        else {
            
        	// With no activity given, the same branding and FragmentActivity checks apply to the
        	// top-most activity; a null top activity means there is nothing to show the dialog on.
        	Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();
            if (topActivity == null)
            	conditionsMet = false;
            else {
                if (topActivity instanceof bfgBrandingViewController)
                	conditionsMet = false;  // branding view controller is visible
                else if (!(topActivity instanceof FragmentActivity))
                	conditionsMet = false; // not compatible with the dialog fragments
            }
        }
            
        //If user isn't online, notifications can't be triggered
    	bfgReachability bfgReachable = bfgReachability.reachabilityForInternetConnection();
    	int reachable = bfgReachable.currentReachabilityStatus();
        // Both WiFi and WWAN count as online; only the not-reachable status fails this check.
        if (reachable == bfgReachability.bfgNetworkNotReachable)
        	conditionsMet = false;
            
            // If we've done a rating before, don't call the rating logic
        if (bfgSettings.getBoolean("rating_happened", false)) {
        	conditionsMet = false;
        }

        if (!BFG_RATING_ENABLED) {
        	conditionsMet = false; // the rating prompt is disabled
        }
        return conditionsMet;
    }
    
    // Actually creates the spawning modal
    public void showRatingAlert(Activity activity)
    {        
    	// Conditions are not checked here; userDidSignificantEvent checks them first. The activity
    	// must be a FragmentActivity for the cast below, which ratingConditionsHaveBeenMet also
    	// checks.
    	if (activity == null)
    		activity = bfgManager.sharedInstance().getTopMostViewController();
    	if (activity == null)
    		return;
        DialogFragment newFragment = new RatingsDialogFragment();
        newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

        // The flag is set right after show(). The fragment transaction commits later, and setting
        // it here closes the gap before onStart runs.
        RATINGS_PROMPT_OPEN = true;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null),0);

    }
    /**
     * Reached from the dialog's negative button and from mainMenuGiveFeedback. The instanceof test
     * is also false for null, so with no suitable activity this returns without logging or
     * disabling anything.
     */
    public void showSurvey(Activity activity) {
    	if (activity == null)
    		activity = bfgManager.sharedInstance().getTopMostViewController();
    	if (!(activity instanceof FragmentActivity))
    		return; // the survey's dialog fragment needs a FragmentActivity
        DialogFragment newFragment = new SurveyDialogFragment();
        newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");
        // Logging "no" and disabling prompts for good happen as soon as the survey opens, whether
        // or not the player submits it.
        logForReporting(BFG_RATING_NO);

        // no further ratings prompts once the survey has been shown
        disableRatingsPermanently();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null),0);

    }
    /**
     * Entry point for game events: it shows the prompt only when every check passes, and passes
     * the same activity (or null) to both calls.
     */
    public void userDidSignificantEvent(Activity activity) {
        if (ratingConditionsHaveBeenMet(activity)) {
            showRatingAlert(activity);
        }
    }


    @SuppressLint("InflateParams")
	public static class RatingsDialogFragment extends DialogFragment {
        /**
         * DialogFragment needs a public no-argument constructor so the framework can recreate the
         * fragment, for example after rotation.
         */
        public RatingsDialogFragment() {

        }
    	public Button _positive_button = null;
    	public Button _neutral_button = null;
    	public Button _negative_button = null;
    	/**
    	 * Layout and view ids are looked up by name at run time. Touching outside the dialog does
    	 * not close it, so it normally closes through one of the four buttons, each of which goes
    	 * through the outer class.
    	 */
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
	        FragmentActivity context = getActivity();
	        
	        // Inflate the view
	        LayoutInflater inflater = LayoutInflater.from(context);
	        View dialogView 	    = inflater.inflate(bfgUtils.getResourceId(context, "layout", "ratings_prompt"), null);
	        
	        // Create the dialog
	        AlertDialog.Builder builder       = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
	        builder.setView(dialogView);
	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	        // Set the ratings alert text
	        TextView ratingsAlertTextView = (TextView) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "ratings_alert_text"));
	        // The resource string is a format pattern whose first argument is the app's display
	        // name.
	        ratingsAlertTextView.setText(String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));
	        
	        // Set the positive button
	        _positive_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "positive_button"));
	        _positive_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses before rateApp navigates away to the review URL.
					dismiss();
		        	bfgRating.sharedInstance().rateApp();
				}	        	
	        });
	        
	        // Set the neutral button
	        _neutral_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "neutral_button"));
	        _neutral_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
                    bfgRating.sharedInstance().later();
					dismiss();
				}
	        });
	        
	        // Set the negative button
	        _negative_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "negative_button"));
	        _negative_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host activity is passed in explicitly so the survey opens on the same
					// activity this dialog is attached to.
					bfgRating.sharedInstance().showSurvey(getActivity());
					dismiss();
				}
	        });
	        // Set the close button
	        ImageButton closeButton = (ImageButton) dialogView.findViewById((bfgUtils.getResourceId(context, "id", "close_button")));
	        closeButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
                    bfgRating.sharedInstance().later();
					dismiss();
				}
	        });
	        
	        return dialog;
	    }
  
    	/**
    	 * Keeping the flag tied to onStart and onStop means a recreated dialog marks itself open
    	 * again. Removal after dismiss, or the host activity stopping, clears it.
    	 */
    	@Override
        public void onStart() {
            super.onStart();
            RATINGS_PROMPT_OPEN = true;
        }
        
        @Override
        public void onStop() {
            super.onStop();
            RATINGS_PROMPT_OPEN = false;
        }
    }
    
    
	public static class SurveyDialogFragment extends DialogFragment {
		public CheckBox _checkBoxConfused = null;
		public CheckBox _checkBoxNoReward = null;
		public CheckBox _checkBoxTechIssue = null;
		public EditText _editTextComments = null;
		public ScrollView _sv = null;
		public Button _buttonSubmit = null;
		/**
		 * Static, so it is shared by every survey instance; only the layout listener below writes
		 * it and only the comments box's touch listener reads it.
		 */
		public static boolean softkeyboardIsUp = false;

		public SurveyDialogFragment() {
			
		}
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity context = getActivity();
	        
	        // Inflate the view
	        LayoutInflater inflater = LayoutInflater.from(context);
	        final View dialogView 	    = inflater.inflate(bfgUtils.getResourceId(context, "layout", "ratings_survey"), null);
	       
	        // height listener that fires when the virtual keyboard is hidden or shown, updates a
	        // static boolean... only used by the edittext box listening for its own touch events
	        ViewTreeObserver vto = dialogView.getViewTreeObserver(); 
	        // Tracks the tallest height the dialog view has had. A shorter layout is taken to mean
	        // the keyboard is up, and a return to the tallest means it is down. For example,
	        // heights 800 then 500 set it true, and a later 800 sets it false.
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	            private int largestHeight = 0; 
	 
	        	@SuppressWarnings("deprecation")
				@Override
	            public void onGlobalLayout() { 
	            	int currHeight = dialogView.getHeight();
	            	
	                if (currHeight > this.largestHeight) {
	                	this.largestHeight = currHeight;
	                }
	                else if (currHeight < this.largestHeight) {
	                	softkeyboardIsUp = true;
	            	}
	                else {
	                	softkeyboardIsUp = false;
	                }
				} 
	        });

	        // Create the dialog
	        AlertDialog.Builder builder       = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
	        builder.setView(dialogView);
	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        							WindowManager.LayoutParams.FLAG_FULLSCREEN	 );
	        // ADJUST_RESIZE shrinks the window when the keyboard opens; that height change is what
	        // the layout listener relies on.
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
	        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
	        
	        TextView tv = (TextView) dialogView.findViewById((bfgUtils.getResourceId(context, "id", "textview_detail_request")));
	        // The pattern takes the app display name and a color from resources, and the result is
	        // parsed as HTML so the color can style part of the text.
	        String txt = String.format( bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder"), bfgUtils.getAppDisplayName(), bfgUtils.getColorFromRes("darkred"));
	        tv.setText(Html.fromHtml(txt));

	        // Look up the survey controls
	        _checkBoxConfused  = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "checkbox_confused"));
	        _checkBoxNoReward  = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "checkbox_no_reward"));
	        _checkBoxTechIssue = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "checkbox_tech_issue"));
	        _editTextComments  = (EditText) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "edittext_comments"));
	        _sv				   = (ScrollView) dialogView.findViewById(bfgUtils.getResourceId(context,"id","survey_scrollview"));

			// Scroll to the edittext box when the soft keyboard is about to pop up
	        _editTextComments.setOnTouchListener(new View.OnTouchListener() {
	                   public boolean onTouch(View view, MotionEvent event) {
						   // The scroll is scheduled only when the keyboard is not already up. The
						   // 500 ms delay lets the window finish resizing before scrolling the box
						   // into view.
						   if (!softkeyboardIsUp) {
							   // Give the soft keyboard 500ms to open before scrolling
							   new Handler().postDelayed(new Runnable() {
								   public void run() {
									   _sv.smoothScrollTo(0, _editTextComments.getTop());
								   }
							   }, 500);
						   }
						   // Returning false lets the EditText still handle the touch itself, so
						   // it gets focus and the keyboard opens.
						   return false;
	                	}
	        		
	        });
	         

	        _buttonSubmit = (Button) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "btnSubmit"));
	        _buttonSubmit.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// matches("") is true only for an empty string, so a comment made only of
					// spaces still counts as data and triggers the send.
					String edittext_comments = _editTextComments.getText().toString();
					// Don't send the survey if there isn't any useful data
					if ( _checkBoxConfused.isChecked() 	  ||
						 _checkBoxNoReward.isChecked()	  ||
						 _checkBoxTechIssue.isChecked()   || 
						 !edittext_comments.matches("") 		) {
						
						bfgReporting.sharedInstance().sendSurveyData( _checkBoxConfused.isChecked(),
															_checkBoxNoReward.isChecked(),
															_checkBoxTechIssue.isChecked(),
															_editTextComments.getText().toString() );

					}
					// The thank-you dialog is shown whether or not anything was sent, and it is
					// added before this survey dismisses itself.
					DialogFragment thankyouFragment = new ThankYouDialogFragment();
					thankyouFragment.show(getFragmentManager(), "tag");
					dismiss();
				}	        	
	        });
	      
	        // Set the close button
	        ImageButton closeSurveyButton = (ImageButton) dialogView.findViewById((bfgUtils.getResourceId(context, "id", "close_button")));
	        closeSurveyButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing sends nothing; the permanent disable that showSurvey applied stays
					// in place.
					dismiss();
					RATINGS_PROMPT_OPEN = false;
				}
	        });

	        
	        return dialog;
	    }

	}
	public static class ThankYouDialogFragment extends DialogFragment{
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity context = getActivity();
	        
	        // Inflate the view
	        LayoutInflater inflater = LayoutInflater.from(context);
	        View dialogView 	    = inflater.inflate(bfgUtils.getResourceId(context, "layout", "ratings_thanks"), null);
	       
	        // Create the dialog
	        AlertDialog.Builder builder       = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
	        builder.setView(dialogView);
	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        // Set the positive button
	        Button _positive_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(context, "id", "positive_button"));
	        // Both buttons dismiss the dialog and clear the open flag; the order of the two steps
	        // differs but has no effect.
	        _positive_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
                    dismiss();
	        		RATINGS_PROMPT_OPEN = false;
				}	        	
	        });

	        ImageButton closeThankYouButton = (ImageButton) dialogView.findViewById((bfgUtils.getResourceId(context, "id", "close_button")));
	        closeThankYouButton.setOnClickListener(new Button.OnClickListener() {
				@Override			
				public void onClick(View v) {
					RATINGS_PROMPT_OPEN = false;
					dismiss();
				}
	        });

	        return dialog;
		}
		
	}
}
