/*
 * Holds the per-segment colors and percentages and the bar height that AbLevelChart reads on every
 * draw.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

/*
 * 分级图的渲染：各段的颜色、各段所占的百分比和条的高度
 */
public class AbLevelSeriesRenderer extends AbLevelDefaultRenderer{

	private static final long serialVersionUID = 1L;

	/** 各段的颜色. */
	private int[] mColor;

	/** 各段所占的百分比，合计 100. */
	private float[] mPart;

	/** 条的高度(像素). */
	private int mLevelHeight;

	public AbLevelSeriesRenderer(){

	}

	public int[] getColor() {
		return mColor;
	}

	public void setColor(int[] color) {
		this.mColor = color;
	}

	public float[] getPart() {
		return mPart;
	}

	/**
	 * Stores the array itself, so later edits to it appear in the next draw. Parts totalling less
	 * than 100 leave the bar short, and parts totalling more run past width.
	 */
	public void setPart(float[] part) {
		this.mPart = part;
	}

	public int getLevelHeight() {
		return mLevelHeight;
	}

	public void setLevelHeight(int levelHeight) {
		this.mLevelHeight = levelHeight;
	}

}
