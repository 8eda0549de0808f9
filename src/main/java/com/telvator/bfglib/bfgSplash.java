/*
 * Opens an e-mail chooser prefilled for newsletter sign-up and records in bfgSettings that this
 * was done. displayNewsletter logs a reporting counter and builds the message from resource
 * strings, putting the game id and device id in place of the placeholders. It then starts the
 * chooser and sets the stored flag, which is written to storage at once.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgSplash {

    public static boolean getNewsletterSent() {
    	return bfgSettings.getBoolean( bfgSettings.BFGSETTING_NEWSLETTER_SENT, false );
    }
    
    public static void setNewsletterSent(boolean inNewsletterSent) {
    	// Calls write at once instead of waiting for the pause or stop notification to save the
    	// table.
    	bfgSettings.set( bfgSettings.BFGSETTING_NEWSLETTER_SENT, inNewsletterSent );
    	bfgSettings.write();
    }
    
    public static final String VAR_GAME_ID = "VAR_GAME_ID";
    public static final String VAR_UDID = "VAR_UDID";

    public static void displayNewsletter(Activity context)
    {
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	
    	String emailMessageTitle =  bfgUtils.getStringFromRes("newsletter_emailtitle");
    	String emailMessageAddress = bfgUtils.getStringFromRes("newsletter_emailaddress");
    	String gameID = bfgUtils.lastPartOfBundleIdentifier();
    	
        String emailMessageText = bfgUtils.getStringFromRes("newsletter_emailtext");
        // Every occurrence of each placeholder in the resource text is replaced, not just the
        // first one.
        emailMessageText = emailMessageText.replace(VAR_GAME_ID, gameID);
        emailMessageText = emailMessageText.replace(VAR_UDID, bfgUtils.bfgUDID());
    	
    	// newsletter signup via e-mail
        sendIntent.setType("message/rfc822");
    	    	
        sendIntent.putExtra (android.content.Intent.EXTRA_EMAIL, new String[] {
        		emailMessageAddress
            });

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailMessageTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT,  emailMessageText);
    	
        context.startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), 1001);

        // The flag is set as soon as the chooser starts, whether or not a mail is actually sent.
        setNewsletterSent(true);
    }
}
