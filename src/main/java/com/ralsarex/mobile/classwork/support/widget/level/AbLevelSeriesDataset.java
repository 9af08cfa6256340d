/*
 * Serializable holder for one AbLevelSeries, read and written through a plain getter and setter.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import java.io.Serializable;

/*
 * 分级图的数据集
 */
public class AbLevelSeriesDataset implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public AbLevelSeriesDataset(){
		

	}
	/**
	 * Stays null until setmSeries is called, so getmSeries can return null.
	 */
	private AbLevelSeries	mSeries	= null;

	
	public AbLevelSeries getmSeries() {
		return mSeries;
	}

	public void setmSeries(AbLevelSeries mSeries) {
		this.mSeries = mSeries;
	}


}
