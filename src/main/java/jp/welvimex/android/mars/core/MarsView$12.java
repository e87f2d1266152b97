/*
 * Builds five lookup tables, one per enum, that turn a constant's ordinal into a case number
 * counted from 1, in the order the constants are listed here. The static block fills each table
 * right after allocating it. Each constant gets its own try block, so a constant that cannot be
 * resolved at run time only leaves its slot at 0 and does not stop the class from loading. Callers
 * read a table as TABLE[value.ordinal()] and treat 0 as no match.
 */
package jp.welvimex.android.mars.core;

public class MarsView$12 {
    /**
     * Sized from values().length, so every ordinal has a slot, and each slot reads 0 until the
     * block below writes it.
     */
    public static final int[] PAGE_CHANGING_GESTURE_CASES = new int[MarsView.PageChangingGesture.values().length];
    public static final int[] VIEWER_PROCESSING_STAGE_CASES;
    public static final int[] PHYSICAL_DIRECTION_CASES;
    public static final int[] PAGE_TRANSITION_ANIMATION_CASES;
    public static final int[] INITIAL_REFERENCE_TYPE_CASES;

    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one constant skips only
        // that entry and the rest are still written.
        try {
            PAGE_CHANGING_GESTURE_CASES[MarsView.PageChangingGesture.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PAGE_CHANGING_GESTURE_CASES[MarsView.PageChangingGesture.FLICK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PAGE_CHANGING_GESTURE_CASES[MarsView.PageChangingGesture.SWIPE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PAGE_CHANGING_GESTURE_CASES[MarsView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        VIEWER_PROCESSING_STAGE_CASES = new int[ViewerProcessingStage.values().length];
        try {
            VIEWER_PROCESSING_STAGE_CASES[ViewerProcessingStage.BLANK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            VIEWER_PROCESSING_STAGE_CASES[ViewerProcessingStage.LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            VIEWER_PROCESSING_STAGE_CASES[ViewerProcessingStage.FORMATTING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            VIEWER_PROCESSING_STAGE_CASES[ViewerProcessingStage.INTERNAL_BUSY.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // PhysicalDirection declares UP, DOWN, LEFT and RIGHT with ordinals 0 to 3, so this table
        // ends as {1, 2, 3, 4}; LEFT, at ordinal 2, reads case 3.
        PHYSICAL_DIRECTION_CASES = new int[PhysicalDirection.values().length];
        try {
            PHYSICAL_DIRECTION_CASES[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PHYSICAL_DIRECTION_CASES[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PHYSICAL_DIRECTION_CASES[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PHYSICAL_DIRECTION_CASES[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // Three constants map to cases 1 to 3, and any other ordinal of this enum keeps the value
        // 0.
        PAGE_TRANSITION_ANIMATION_CASES = new int[MarsView.PageTransitionAnimation.values().length];
        try {
            PAGE_TRANSITION_ANIMATION_CASES[MarsView.PageTransitionAnimation.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PAGE_TRANSITION_ANIMATION_CASES[MarsView.PageTransitionAnimation.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PAGE_TRANSITION_ANIMATION_CASES[MarsView.PageTransitionAnimation.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Six reference types map to cases 1 to 6, in the order written below.
        INITIAL_REFERENCE_TYPE_CASES = new int[MarsView.InitialReference.Type.values().length];
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.UNSPECIFIED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.CFI.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.ACS_POSITION.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.CHAR_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.RATE_IN_ITEM.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            INITIAL_REFERENCE_TYPE_CASES[MarsView.InitialReference.Type.CSS_SELECTOR.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
