/*
 * Builds a level chart from a dataset and a renderer and wraps it in an AbLevelView, so callers
 * get a View ready to add to a layout.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import android.content.Context;

/**
 * 分级图的工厂.
 */
public class AbLevelChartFactory {

	/**
	 * 生成分级图的 View.
	 *
	 * @param context 上下文环境，须是 Activity
	 * @param dataset 数据集
	 * @param renderer 渲染
	 * @return 分级图的 View
	 */
	public static AbLevelView getLevelChartView(Context context, AbLevelSeriesDataset dataset, AbLevelSeriesRenderer renderer) {
		AbLevelChart chart = new AbLevelChart(dataset, renderer);
		return new AbLevelView(context, chart);
	}

}
