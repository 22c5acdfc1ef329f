/*
 * Rescales a view tree laid out for a 1080x1920 portrait design to fit the current screen. init
 * stores the activity, the screen size, the orientation and two scale factors in static fields.
 * sizeX, sizeY and sizeM read those factors, so each returns its value unchanged until init has
 * run. apply calls init and then walks the activity's content view, scaling fixed sizes, margins,
 * padding and text size of every view in place.
 */
package com.galvolix.memory.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Resizer
{
	private static final double init_w = 1080;
	private static final double init_h = 1920;
	
	private static double dev_w = init_w;
	private static double dev_h = init_h;
	
	private static boolean isPortrait = true;
	
	private static double ScaleX = 1.0;
	private static double ScaleY = 1.0;

	private static WeakReference<Activity> act = null;
	
	public static void init(Activity thisAct)
	{
		act = new WeakReference<Activity>(thisAct);
		
		Context c = thisAct.getApplicationContext();
		
		DisplayMetrics met = c.getResources().getDisplayMetrics();
		dev_w = met.widthPixels;
		dev_h = met.heightPixels;
		
		if(c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			isPortrait = true;
		else
			isPortrait = false;

		// The factors compare the screen's short and long sides with the design's, so a 720x1280
		// screen gives 0.667 on both axes in either orientation.
		ScaleX = ((isPortrait ? dev_w : dev_h)/init_w);
		ScaleY = ((isPortrait ? dev_h : dev_w)/init_h);

	}

	public static void setPadding(View v, int px) {
		android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
	}
	
	
	public static void apply(Activity thisAct)
	{
		init(thisAct);
		ResizeAll();
	}
	
	
	
	/**
	 * Widths follow the screen's short side in portrait and its long side in landscape. On a
	 * 2340x1080 landscape screen, ScaleY is 2340/1920 = 1.22, so sizeX(100) gives 121.9.
	 */
	public static double sizeX(double val)
	{
		if(isPortrait)
			return ((val * ScaleX));
		else
			return ((val * ScaleY));
	}
	
	public static double sizeY(double val)
	{
		if(isPortrait)
			return ((val * ScaleY));
		else
			return ((val * ScaleX));
	}
	
	/**
	 * Uses the smaller factor, so margins and padding grow no more than either axis. On a
	 * 1080x2340 portrait screen the factors are 1.0 and 1.22, so sizeM leaves values unchanged.
	 */
	public static double sizeM(double val)
	{
		double min = Math.min(ScaleX,ScaleY);			
		return ((val *  min));
	}
	
	
	/**
	 * Changes only the flag; ScaleX and ScaleY keep the values init computed.
	 */
	public static void isPortrait(boolean status)
	{
		isPortrait = status;
	}
	
	
	
	
	/**
	 * init must run first, because act is only set there.
	 */
	public static void ResizeAll()
	{
		Activity a = act.get();
		View ll = a.getWindow().getDecorView().findViewById(android.R.id.content);
		
		ResizeViewAndChildren(ll);
	}
	
	/**
	 * Each value is scaled from its current size, so resizing the same view twice applies the
	 * factor twice.
	 */
	@SuppressLint("NewApi")
	public static void ResizeView(View v)
	{
		LayoutParams p0 = v.getLayoutParams();

		// MATCH_PARENT, FILL_PARENT and WRAP_CONTENT are negative flags rather than sizes, so they
		// are left as they are.
		if (p0.width!=LayoutParams.MATCH_PARENT && p0.width!=LayoutParams.FILL_PARENT && p0.width!=LayoutParams.WRAP_CONTENT)
			p0.width =(int)sizeX(p0.width);

		if (p0.height!=LayoutParams.MATCH_PARENT && p0.height!=LayoutParams.FILL_PARENT && p0.height!=LayoutParams.WRAP_CONTENT)
			p0.height=(int)sizeY(p0.height);

		if (p0 instanceof MarginLayoutParams)
		{
			MarginLayoutParams params = (MarginLayoutParams) p0;
			params.leftMargin = (int)sizeM(params.leftMargin);
			params.rightMargin = (int)sizeM(params.rightMargin);
			params.topMargin = (int)sizeM(params.topMargin);
			params.bottomMargin = (int)sizeM(params.bottomMargin);
		}
		
		v.setLayoutParams(p0);

		// Resize padding; the relative padding is scaled from the values read before this

		int start = v.getPaddingStart(), top = v.getPaddingTop(), end = v.getPaddingEnd(), bottom = v.getPaddingBottom();
		v.setPadding((int)sizeM(v.getPaddingLeft()),
			  (int)sizeM(v.getPaddingTop()), 
			  (int)sizeM(v.getPaddingRight()), 
			  (int)sizeM(v.getPaddingBottom()));

		// Any exception from the relative call is ignored, which leaves the absolute padding
		// already set.
		try {
			v.setPaddingRelative((int)sizeM(start),
					(int)sizeM(top), 
					(int)sizeM(end), 
					(int)sizeM(bottom));
		} catch (Exception e) {
			
		}

		// Text size is read in pixels and set back in pixels, truncated to a whole number.
		if(v instanceof TextView)
		{
			TextView t = (TextView)v;

			t.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)sizeY(t.getTextSize()));
		}
	}
	
	/**
	 * Works depth-first, resizing each view before its children.
	 */
	public static void ResizeViewAndChildren(View v)
	{
		ResizeView(v);

		if(v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;

			for(int cnt = 0; cnt<vg.getChildCount(); ++ cnt)
				ResizeViewAndChildren(vg.getChildAt(cnt));
		}
	}



}
