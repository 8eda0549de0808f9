package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

/**
 * The base activity for a bfg app.
 *
 * This class passes the lifecycle events of the activity to bfgManager
 * and reports push payloads to bfgPushManager.
 *
 */
public class bfgActivity extends FragmentActivity {

    private BroadcastReceiver screenReceiver;

    /**
     * Our default finish. Overridden here to notify bfgManager
     * that this activity finished.
     */
    @Override
    public void finish() {
        super.finish();
        bfgManager.activityFinished(this);
    }

    /**
     * When the user presses the Back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bfgManager.activityFinished(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
        bfgPushManager.reportPush(this, this.getIntent().getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the store's purchase flow ends here
        if (!bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bfgPushManager.reportPush(this, intent.getExtras());
    }

    @Override
    protected void onPause() {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.sharedInstance().setParentViewController(this);
        bfgManager.resume(this);
    }

    /**
     * Override the Activities on Start in order to register the screen state receiver
     */
    @Override
    protected void onStart() {
        super.onStart();

        // create the screen state receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new bfgScreenReceiver();

        // Register the screen state receiver
        this.registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(screenReceiver);
        bfgManager.stop(this);
    }
}
