package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageLayout;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.MarsView;

/**
 * Lookup tables that map enum ordinals to small case numbers, starting at 1, for switch statements
 * over the listed enums. A slot that is never assigned stays 0, which falls through to a switch's
 * default branch.
 */
public class BookPageView$20 {
	/**
	 * This table is sized at field initialization. All the other tables are allocated in the
	 * static block before they are filled.
	 */
	public static final int[] $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage = new int[BookView.ViewerStage.values().length];
	public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType;
	public static final int[] $SwitchMap$com$talbeza$bookreader$container$PageLayout;
	public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode;
	public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$FontFace;
	public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread;
	public static final int[] $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection;
	public static final int[] $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture;
	public static final int[] $SwitchMap$com$talbeza$bookreader$PageReference$UriType;
	public static final int[] $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType;
	public static final int[] $SwitchMap$com$talbeza$bookreader$PhysicalDirection;

	static {
		// Each assignment is wrapped on its own so that a constant missing from the enum at run
		// time (NoSuchFieldError) leaves only that slot at 0. The rest of the table is still
		// filled, and class initialization does not fail.
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.ANALYSIS_STARTED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.ANALYZING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.ANALYSIS_FINISHED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Tables are indexed by ordinal(), so each one must be sized with values().length of the
		// same enum it maps.
		$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType = new int[MarsView.TapEventListener.TargetType.values().length];
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.MARKER.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.IMAGE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.VIDEO.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.INTERNAL_LINK.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.EXTERNAL_LINK.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.UNKNOWN.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		// The case numbers follow the order in which the constants are listed here, not their
		// declaration order. Any switch that reads these tables relies on these exact numbers.
		$SwitchMap$com$talbeza$bookreader$container$PageLayout = new int[PageLayout.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.LEFT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.RIGHT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.CENTER.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.DEFAULT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode = new int[Configuration.GutterDisplayMode.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.VISIBLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.DEPEND_ON_CONTENT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.INVISIBLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$Configuration$FontFace = new int[Configuration.FontFace.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.SANS_SERIF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.SERIF.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.AUTHOR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread = new int[Configuration.LandscapeSyntheticSpread.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.SINGLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.DOUBLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection = new int[BookView.ProgressionDirection.values().length];
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.LEFT_TO_RIGHT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.RIGHT_TO_LEFT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.TOP_TO_BOTTOM.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture = new int[BookPageView.PageChangingGesture.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.FLICK.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.SWIPE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.DISABLE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$PageReference$UriType = new int[PageReference.UriType.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.CFI.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.ACS_POSITION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.CHAR_INDEX.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.SPINE_INDEX.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.PAGE_RATE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.URI.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType = new int[BookPageView.PageAnimationType.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.CURL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.FADE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.SLIDE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.SCROLL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$talbeza$bookreader$PhysicalDirection = new int[PhysicalDirection.values().length];
		try {
			$SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.UP.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.DOWN.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.LEFT.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.RIGHT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
