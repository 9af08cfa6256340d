/*
 * Serializable class with no fields; its only constructor does nothing.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import java.io.Serializable;

public class AbLevelSeries implements Serializable{

	private static final long serialVersionUID = 1L;
	public AbLevelSeries(){
		

	}
	
}
