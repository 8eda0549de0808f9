package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

/**
 * Shows the images of the branding list passed in the intent one after
 * another, sliding each new one in. A tap skips the remaining images.
 *
 */
public class bfgBrandingViewController
        extends bfgActivity
        implements View.OnClickListener, Animation.AnimationListener, Runnable {

    public static final String BFGBRANDING_BRANDING_RULES = "branding";
    public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
    public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";

    private static final int kTimePerImage = 500;
    private static final int kAnimTime = 1000;
    private static final String kSavedStateCurrentImage = "kSavedStateCurrentImage";

    private int miCurrentImage;
    private TranslateAnimation mAnimIn;
    private TranslateAnimation mAnimOut;
    private ImageView currentImage;
    private ImageView previousImage;
    private ImageView nextImage;
    private ViewGroup.LayoutParams defaultParams;
    private Button killbutton;
    private Handler mHandler;
    private List<String> brandinglist;


    /*
     * CALLBACKS
     */

    /**
     * Called once the last item in the branding list has been shown,
     * so the screen is closed.
     */
    public void complete() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * We're only worried about when the animation
     * is done.  As soon as the next animation
     * is done, the current image becomes the previous
     * one so it can be removed later.
     */
    public void onAnimationEnd(Animation animation) {
        mAnimIn.reset();
        mAnimOut.reset();
        nextImage.setAnimation(null);
        currentImage.setAnimation(null);
        previousImage = currentImage;
        currentImage = nextImage;
        nextImage = null;

        mHandler.postDelayed(this, kTimePerImage);
    }

    /**
     * Called by Android when an animation repeats.
     */
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Called by Android when an animation starts.
     */
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Skips the remaining branding images.
     */
    public void onClick(View v) {
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
            miCurrentImage = brandinglist.size();
            mHandler.post(this);
        }
    }

    /**
     * Main entry into this activity.  The activity starts up, creates
     * the first image, shoves it onto the screen, and then waits for the
     * Handler to notify it that kTimePerImage has expired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero out the current image (in case of savedInstanceState)
        miCurrentImage = 0;

        if(savedInstanceState != null){
            miCurrentImage = savedInstanceState.getInt(kSavedStateCurrentImage);
            if(miCurrentImage < 0) {
                miCurrentImage = 0;
            }
        }

        mHandler = new Handler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            brandinglist = (List<String>) extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
        }

        // Nothing to show without a branding list
        if (brandinglist == null) {
            finish();
            return;
        }

        if (miCurrentImage > brandinglist.size() - 1) {
            miCurrentImage = brandinglist.size() - 1;
        }

        defaultParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        try{
            if(brandinglist.get(miCurrentImage) == null){
                finish();
                return;
            }else{
                currentImage = new ImageView(this);

                this.setBrandingLogo(currentImage, miCurrentImage);

                currentImage.invalidate();
                addContentView(currentImage, defaultParams);
            }
        }catch(ArrayIndexOutOfBoundsException e){
            finish();
            return;
        }

        killbutton = new Button(this);
        killbutton.setBackgroundResource(0);
        killbutton.setOnClickListener(this);
        addContentView(killbutton, defaultParams);

        // wait a timestep before running the first animation
        mHandler.postDelayed(this, kTimePerImage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
            mHandler = null;
        }

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if (center != null) {
            center.postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
        }
    }

    /**
     * Called when Android needs to kill our activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(kSavedStateCurrentImage, miCurrentImage);
    }

    /**
     * Called by the handler to move the next animation.
     */
    public void run() {
        updateBitmap();
    }

    ////////////////////////////

    /**
     * Shows the drawable named by the branding list entry at index.
     *
     * @param image
     * @param index
     */
    public void setBrandingLogo(ImageView image, int index){
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(brandinglist.get(index).equalsIgnoreCase("bfg_logo")) {
            image.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
            image.setPadding(50, 60, 50, 40);
        } else {
            image.setBackgroundColor(bfgUtils.getColorFromRes("black"));
        }
        int identifier = bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", brandinglist.get(index));
        image.setImageResource(identifier);
    }

    public void updateBitmap()
    {
        miCurrentImage++;
        if (miCurrentImage >= brandinglist.size())
        {
            complete();
            return;
        }

        if (previousImage != null)
        {
            ViewGroup vg = (ViewGroup) previousImage.getParent();
            vg.removeView(previousImage);
            previousImage.setImageBitmap(null);
            previousImage = null;
        }

        nextImage = new ImageView(this);
        setBrandingLogo(nextImage, miCurrentImage);
        addContentView(nextImage, defaultParams);

        //move the button to the top of the z-stack
        ViewGroup vg = (ViewGroup)killbutton.getParent();
        vg.removeView(killbutton);

        addContentView(killbutton, defaultParams);

        int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

        mAnimIn = new TranslateAnimation(screenWidth, 0, 0, 0);
        mAnimIn.setDuration(kAnimTime);
        mAnimIn.setAnimationListener(this);
        mAnimIn.setRepeatCount(0);

        mAnimOut = new TranslateAnimation(0, -screenWidth, 0, 0);
        mAnimOut.setDuration(kAnimTime);
        mAnimOut.setRepeatCount(0);

        nextImage.startAnimation(mAnimIn);
        currentImage.startAnimation(mAnimOut);
    }
}
