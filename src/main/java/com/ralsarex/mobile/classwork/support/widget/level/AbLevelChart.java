/*
 * Draws one horizontal bar split into colored segments, with segment sizes, colors and bar height
 * read from the renderer passed at construction.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 分级图：一条横跨给定宽度、高为 levelHeight 的条，按各段百分比分成几段，每段用自己的颜色.
 */
public class AbLevelChart extends AbLevelAbstractChart{

	private static final long serialVersionUID = 1L;

	/** 数据集. */
	private AbLevelSeriesDataset mDataset;

	/** 渲染. */
	private AbLevelSeriesRenderer mRenderer;

	public AbLevelChart(AbLevelSeriesDataset dataset, AbLevelSeriesRenderer renderer){
		mDataset = dataset;
		mRenderer = renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, int screenWidth, int screenHeight, Paint paint) {
		float[] part = mRenderer.getPart();
		int[] color = mRenderer.getColor();
		paint.setStyle(Paint.Style.FILL);
		float left = x;
		for (int i = 0; i < part.length; i++) {
			// Each segment's width is its percentage of width: with width 200 and parts {25, 75},
			// segments span x..x+50 and x+50..x+200. The color array needs at least as many
			// entries as part.
			float right = left + width * part[i] / 100f;
			paint.setColor(color[i]);
			canvas.drawRect(left, y, right, y + mRenderer.getLevelHeight(), paint);
			left = right;
		}
	}

}
