/*
 * Two-valued orientation: horizontal or vertical.
 */
package com.talbeza.bookreader;

public enum Axis {
	HORIZONTAL,
	VERTICAL;
	
	Axis() {}
}
