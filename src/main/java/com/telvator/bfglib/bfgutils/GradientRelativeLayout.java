package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background runs from the bfg blue at the top to black at the bottom;
 * bfgWebBrowser keeps one as the background of its loading screen.
 */
public class GradientRelativeLayout extends RelativeLayout
{
	public GradientRelativeLayout( Context context )
	{
		super( context );
		setBackground( new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { bfgUtils.getColorFromRes( "bfgblue" ), bfgUtils.getColorFromRes( "black" ) } ) );
	}
}
