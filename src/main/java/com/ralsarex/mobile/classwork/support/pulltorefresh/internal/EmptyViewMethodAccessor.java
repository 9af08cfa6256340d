package com.ralsarex.mobile.classwork.support.pulltorefresh.internal;

import android.view.View;

/**
 * This interface is utilised so that we can provide the same functionality as a
 * {@link android.widget.AdapterViewAnimator AdapterViewAnimator}. Users of the
 * library should refrain from using any of these methods, as they will most
 * certainly change in the future.
 * 
 * @hide Internal Use Only.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the <code>View</code>'s internal <code>setEmptyView()</code> method
	 * in order to keep the Empty View functionality working
	 * 
	 * @param emptyView
	 *            - Empty View to be used
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Calls the <code>View</code>'s internal <code>setEmptyView()</code> method
	 * in order to keep the Empty View functionality working
	 * 
	 * <p>
	 * Your internal implementation should be delayed if the view is not
	 * attached to the window.
	 * 
	 * @param emptyView
	 *            - Empty View to be used
	 */
	public void setEmptyView(View emptyView);

}
