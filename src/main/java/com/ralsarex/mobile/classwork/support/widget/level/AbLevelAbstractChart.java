/*
 * Abstract, serializable base for a chart that paints itself onto a Canvas in a given area;
 * AbLevelView passes origin 0,0, its measured size, the screen size and a Paint.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

public abstract class AbLevelAbstractChart implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 把图标在屏幕上画出来
	 */
	public abstract void draw(Canvas canvas, int x, int y, int width,int height, int screenWidth,int screenHeight, Paint paint);
	

}
