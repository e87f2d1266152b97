/*
 * Compares int arrays element by element; at the first difference the larger element wins,
 * otherwise the longer array sorts after.
 */
package com.talbeza.bookreader;

public class ArrayUtils {

	public static int compare(int [] o1, int [] o2) {
		for (int i = 0; i < o1.length && i < o2.length; ++i) {
			if (o1[i] != o2[i]) {
				return o1[i] > o2[i] ? 1 : -1;
			}
		}
		if (o1.length == o2.length) {
			return 0;
		}
		// The shared prefix is equal here, so length decides: {1,2} vs {1,2,0} gives -1.
		return o1.length > o2.length ? 1 : -1;
	}
	
}
