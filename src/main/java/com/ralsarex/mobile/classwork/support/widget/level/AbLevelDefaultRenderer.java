/*
 * Serializable class that holds no state; its only constructor does nothing.
 */
package com.ralsarex.mobile.classwork.support.widget.level;

import java.io.Serializable;

/*
 * 分级图渲染
 */
public class AbLevelDefaultRenderer implements Serializable{

	private static final long serialVersionUID = 1L;
	public AbLevelDefaultRenderer(){
		
		
	}
	

	
}
