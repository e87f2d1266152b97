/*
 * Lookup tables that give each constant of eleven enums a fixed case number starting at 1,
 * independent of the constant's ordinal. Each table is indexed by ordinal, is sized from its
 * enum's values() when the class is initialized, and leaves every slot it does not assign at
 * Java's default 0. Every assignment sits in its own try that swallows NoSuchFieldError, so a
 * constant absent from its enum at runtime is skipped while the remaining assignments still run.
 * The tables are filled once and only read afterwards.
 */
package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageLayout;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.MarsView;

public class BookPageView$20 {
	/**
	 * Unlike the others, this table is allocated at its declaration, which runs before the static
	 * block; the rest are blank finals that the static block must assign exactly once.
	 */
	public static final int[] VIEWER_STAGE_CASES = new int[BookView.ViewerStage.values().length];
	public static final int[] TARGET_TYPE_CASES;
	public static final int[] PAGE_LAYOUT_CASES;
	public static final int[] GUTTER_DISPLAY_MODE_CASES;
	public static final int[] FONT_FACE_CASES;
	public static final int[] LANDSCAPE_SYNTHETIC_SPREAD_CASES;
	public static final int[] PROGRESSION_DIRECTION_CASES;
	public static final int[] PAGE_CHANGING_GESTURE_CASES;
	public static final int[] URI_TYPE_CASES;
	public static final int[] PAGE_ANIMATION_TYPE_CASES;
	public static final int[] PHYSICAL_DIRECTION_CASES;

	static {
		// The JVM runs this block once, during class initialization, before any table can be read.
		// Case numbers follow the order of assignment, not the ordinals: whatever ordinal
		// ANALYSIS_STARTED has, its slot holds 1, ANALYZING's holds 2 and ANALYSIS_FINISHED's
		// holds 3.
		try {
			VIEWER_STAGE_CASES[BookView.ViewerStage.ANALYSIS_STARTED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			VIEWER_STAGE_CASES[BookView.ViewerStage.ANALYZING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			VIEWER_STAGE_CASES[BookView.ViewerStage.ANALYSIS_FINISHED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Each table is allocated just before it is filled, so its length equals its enum's
		// constant count at runtime, and any constant not named here reads as 0.
		TARGET_TYPE_CASES = new int[MarsView.TapEventListener.TargetType.values().length];
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.MARKER.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.IMAGE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.VIDEO.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.INTERNAL_LINK.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.EXTERNAL_LINK.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			TARGET_TYPE_CASES[MarsView.TapEventListener.TargetType.UNKNOWN.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		// A value of 0 read from any table therefore means the constant was not assigned here,
		// never a valid case.
		PAGE_LAYOUT_CASES = new int[PageLayout.values().length];
		try {
			PAGE_LAYOUT_CASES[PageLayout.LEFT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_LAYOUT_CASES[PageLayout.RIGHT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_LAYOUT_CASES[PageLayout.CENTER.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_LAYOUT_CASES[PageLayout.DEFAULT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		GUTTER_DISPLAY_MODE_CASES = new int[Configuration.GutterDisplayMode.values().length];
		try {
			GUTTER_DISPLAY_MODE_CASES[Configuration.GutterDisplayMode.VISIBLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			GUTTER_DISPLAY_MODE_CASES[Configuration.GutterDisplayMode.DEPEND_ON_CONTENT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			GUTTER_DISPLAY_MODE_CASES[Configuration.GutterDisplayMode.INVISIBLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		FONT_FACE_CASES = new int[Configuration.FontFace.values().length];
		try {
			FONT_FACE_CASES[Configuration.FontFace.SANS_SERIF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			FONT_FACE_CASES[Configuration.FontFace.SERIF.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			FONT_FACE_CASES[Configuration.FontFace.AUTHOR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Three spread modes map to 1 through 3.
		LANDSCAPE_SYNTHETIC_SPREAD_CASES = new int[Configuration.LandscapeSyntheticSpread.values().length];
		try {
			LANDSCAPE_SYNTHETIC_SPREAD_CASES[Configuration.LandscapeSyntheticSpread.SINGLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			LANDSCAPE_SYNTHETIC_SPREAD_CASES[Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			LANDSCAPE_SYNTHETIC_SPREAD_CASES[Configuration.LandscapeSyntheticSpread.DOUBLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		PROGRESSION_DIRECTION_CASES = new int[BookView.ProgressionDirection.values().length];
		try {
			PROGRESSION_DIRECTION_CASES[BookView.ProgressionDirection.LEFT_TO_RIGHT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PROGRESSION_DIRECTION_CASES[BookView.ProgressionDirection.RIGHT_TO_LEFT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PROGRESSION_DIRECTION_CASES[BookView.ProgressionDirection.TOP_TO_BOTTOM.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// FLICK_AND_SWIPE gets 4 because it is assigned last, whatever its position in the enum.
		PAGE_CHANGING_GESTURE_CASES = new int[BookPageView.PageChangingGesture.values().length];
		try {
			PAGE_CHANGING_GESTURE_CASES[BookPageView.PageChangingGesture.FLICK.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_CHANGING_GESTURE_CASES[BookPageView.PageChangingGesture.SWIPE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_CHANGING_GESTURE_CASES[BookPageView.PageChangingGesture.DISABLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_CHANGING_GESTURE_CASES[BookPageView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// If PAGE_RATE were absent from the enum, the reference throws NoSuchFieldError, the catch
		// skips it, and URI still gets 6.
		URI_TYPE_CASES = new int[PageReference.UriType.values().length];
		try {
			URI_TYPE_CASES[PageReference.UriType.CFI.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			URI_TYPE_CASES[PageReference.UriType.ACS_POSITION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			URI_TYPE_CASES[PageReference.UriType.CHAR_INDEX.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			URI_TYPE_CASES[PageReference.UriType.SPINE_INDEX.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			URI_TYPE_CASES[PageReference.UriType.PAGE_RATE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			URI_TYPE_CASES[PageReference.UriType.URI.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		// Four animation types map to 1 through 4, each in its own try as above.
		PAGE_ANIMATION_TYPE_CASES = new int[BookPageView.PageAnimationType.values().length];
		try {
			PAGE_ANIMATION_TYPE_CASES[BookPageView.PageAnimationType.CURL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_ANIMATION_TYPE_CASES[BookPageView.PageAnimationType.FADE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_ANIMATION_TYPE_CASES[BookPageView.PageAnimationType.SLIDE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			PAGE_ANIMATION_TYPE_CASES[BookPageView.PageAnimationType.SCROLL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		PHYSICAL_DIRECTION_CASES = new int[PhysicalDirection.values().length];
		try {
			PHYSICAL_DIRECTION_CASES[PhysicalDirection.UP.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PHYSICAL_DIRECTION_CASES[PhysicalDirection.DOWN.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PHYSICAL_DIRECTION_CASES[PhysicalDirection.LEFT.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			// After this last entry every table is complete; being static, they are shared by all
			// code that reads this class.
			PHYSICAL_DIRECTION_CASES[PhysicalDirection.RIGHT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
