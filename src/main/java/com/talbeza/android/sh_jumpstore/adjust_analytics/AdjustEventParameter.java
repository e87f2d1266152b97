package com.talbeza.android.sh_jumpstore.adjust_analytics;

/**
 * Mutable slot holder sent by trackAdjustEvent as callback parameters "Parameter1" to
 * "Parameter16". Null slots are omitted. Slots 1 and 2 are always overwritten there with the user
 * id and user type, so callers fill from slot 3.
 */
public class AdjustEventParameter {
    public String callbackParam1;
    public String callbackParam2;
    public String callbackParam3;
    public String callbackParam4;
    public String callbackParam5;
    public String callbackParam6;
    public String callbackParam7;
    public String callbackParam8;
    public String callbackParam9;
    public String callbackParam10;
    public String callbackParam11;

    /**
     * Slots 12 to 16 go through the same null check in trackAdjustEvent as slots 1 to 11.
     */
    public String callbackParam12;
    public String callbackParam13;
    public String callbackParam14;
    public String callbackParam15;
    public String callbackParam16;

    /**
     * The setters return this so calls can be chained, as trackAdjustEvent does for slots 1 and
     * 2.
     */
    public AdjustEventParameter setCallbackParam1(String callbackParam1) {
        this.callbackParam1 = callbackParam1;
        return this;
    }

    public AdjustEventParameter setCallbackParam2(String callbackParam2) {
        this.callbackParam2 = callbackParam2;
        return this;
    }

    public AdjustEventParameter setCallbackParam3(String callbackParam3) {
        this.callbackParam3 = callbackParam3;
        return this;
    }

    public AdjustEventParameter setCallbackParam4(String callbackParam4) {
        this.callbackParam4 = callbackParam4;
        return this;
    }

    public AdjustEventParameter setCallbackParam5(String callbackParam5) {
        this.callbackParam5 = callbackParam5;
        return this;
    }

    public AdjustEventParameter setCallbackParam6(String callbackParam6) {
        this.callbackParam6 = callbackParam6;
        return this;
    }

    public AdjustEventParameter setCallbackParam7(String callbackParam7) {
        this.callbackParam7 = callbackParam7;
        return this;
    }

    public AdjustEventParameter setCallbackParam8(String callbackParam8) {
        this.callbackParam8 = callbackParam8;
        return this;
    }

    public AdjustEventParameter setCallbackParam9(String callbackParam9) {
        this.callbackParam9 = callbackParam9;
        return this;
    }

    public AdjustEventParameter setCallbackParam10(String callbackParam10) {
        this.callbackParam10 = callbackParam10;
        return this;
    }

    public AdjustEventParameter setCallbackParam11(String callbackParam11) {
        this.callbackParam11 = callbackParam11;
        return this;
    }

    public AdjustEventParameter setCallbackParam12(String callbackParam12) {
        this.callbackParam12 = callbackParam12;
        return this;
    }

    public AdjustEventParameter setCallbackParam13(String callbackParam13) {
        this.callbackParam13 = callbackParam13;
        return this;
    }

    public AdjustEventParameter setCallbackParam14(String callbackParam14) {
        this.callbackParam14 = callbackParam14;
        return this;
    }

    public AdjustEventParameter setCallbackParam15(String callbackParam15) {
        this.callbackParam15 = callbackParam15;
        return this;
    }
}
