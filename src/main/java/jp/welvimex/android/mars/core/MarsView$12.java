package jp.welvimex.android.mars.core;

public class MarsView$12 {
    /**
     * Each array maps an enum ordinal to a case number starting at 1, so a switch on the enum
     * keeps working if the constants are reordered. A 0 entry means no case matches.
     */
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture = new int[MarsView.PageChangingGesture.values().length];
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type;

    static {
        // Each entry is wrapped separately so a constant missing from the enum at run time only
        // skips that one mapping; the other cases still get their numbers and an unmapped ordinal
        // stays 0.
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.FLICK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.SWIPE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // Sized from values() when the class loads, so every ordinal of ViewerProcessingStage is a
        // valid index even for constants without a case.
        $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage = new int[ViewerProcessingStage.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.BLANK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.FORMATTING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.INTERNAL_BUSY.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection = new int[PhysicalDirection.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation = new int[MarsView.PageTransitionAnimation.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Six case numbers, 1 to 6, one per InitialReference.Type constant listed below;
        // UNSPECIFIED maps to 1, not 0.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type = new int[MarsView.InitialReference.Type.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.UNSPECIFIED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CFI.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.ACS_POSITION.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CHAR_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.RATE_IN_ITEM.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CSS_SELECTOR.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
