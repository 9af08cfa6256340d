package com.ralsarex.mobile.classwork.support.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Defines the interface for a Loading Layout. A Loading Layout is the Header
 * and/or Footer View which displays information to the user, such as 'Pull to
 * Refresh' etc.
 * 
 * <p>
 * By using creating Loading Layouts which implement this interface, you can
 * change what is displayed to your users, such as strings in different
 * languages.
 */
public interface ILoadingLayout {

	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Pull, release and refreshing labels are set separately, and each takes a CharSequence, so
	 * styled text can be passed.
	 */
	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
	
	public void setTextTypeface(Typeface tf);
}
