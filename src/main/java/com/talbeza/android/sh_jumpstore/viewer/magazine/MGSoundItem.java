package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * Holds one sound's settings. loopCount counts down in onCompletion; minVolume and maxVolume set
 * the range checked by isOutsideRange.
 */
public class MGSoundItem {
	
	public String uri;
	public int loopCount = 1;
	public int minVolume = 0;
	public int maxVolume = 0;
	
	/** ループ回数に -1 が指定された場合は {@code loopCount = 1, looping = true} が設定されます */
	public boolean looping = false;
}
