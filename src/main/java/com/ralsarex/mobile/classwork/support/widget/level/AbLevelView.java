package com.ralsarex.mobile.classwork.support.widget.level;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 分级图表.
 */
public class AbLevelView extends View {

	/** 上下文环境. */
	private Context mContext;
		
	/** 屏幕的Width */
	private int screenWidth= 0;
	
	/** 屏幕的Height */
	private int screenHeight = 0;
	
	/** 画笔. */
	private Paint mPaint;
	
	/** 宽. */
	private int width;
	
	/** 高. */
	private int height;
	
	/** 分级图表.  */
	private AbLevelChart mAbLevelChart;

	/**
	 * 构造函数.
	 *
	 * @param context 上下文环境
	 */
	public AbLevelView(Context context) {
		super(context);
	}		

	/**
	 * 构造函数.
	 *
	 * @param context 上下文环境
	 * @param attrs the attrs
	 */
	public AbLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 构造函数.
	 *
	 * @param context 上下文环境
	 * @param attrs the attrs
	 * @param defStyle 默认样式
	 */
	public AbLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 构造函数.
	 *
	 * @param context 上下文环境
	 * @param abstractChart 分级图表.
	 */
	public AbLevelView(Context context,AbLevelAbstractChart abstractChart) {
		super(context);
		mContext = context;
		// This throws ClassCastException unless the chart is an AbLevelChart.
		this.mAbLevelChart = (AbLevelChart) abstractChart;
		mPaint = new Paint();
		// The context must be an Activity, or the cast on the next line fails. The screen size is
		// read only once, here.
		DisplayMetrics dm = new DisplayMetrics();  
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth= dm.widthPixels;  
		screenHeight = dm.heightPixels;    
	}
	
	/**
	 * Only the chart-taking constructor sets the chart and the paint; a view inflated from a layout
	 * has no chart and draws nothing.
	 */
	@Override
	public void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		if (mAbLevelChart == null) {
			return;
		}
		// The measured size is read on every draw, so the chart always gets the current bounds,
		// drawn from origin 0,0.
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		mAbLevelChart.draw(canvas, 0, 0, width, height, this.screenWidth, this.screenHeight,mPaint); 
	};
	
	
	
}
