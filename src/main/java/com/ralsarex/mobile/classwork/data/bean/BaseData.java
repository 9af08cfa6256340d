/*
 * Common serializable base for the bean classes, and its toString simply defers to Object's
 * default.
 */
package com.ralsarex.mobile.classwork.data.bean;

import java.io.Serializable;

public class BaseData implements Serializable {

	private static final long serialVersionUID = -3315314175507739235L;

	@Override
	public String toString() {
		return super.toString();
	}
}
