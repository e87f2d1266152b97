/*
 * Collects up to sixteen string values for one Adjust event; trackAdjustEvent sends each non-null
 * slot under the key "ParameterN" for its slot number. Values go in either through the numbered
 * setters or through named setters, which route through setNamedParam to pick a free slot from 3
 * to 16 and remember it in namedSlots. Because only the slot number is sent, not the name, which
 * name lands in which "ParameterN" depends on the order in which names are first set on this
 * object. Every setter returns this, so one object is typically filled by a chain of calls and
 * then passed to trackAdjustEvent.
 */
package com.talbeza.android.sh_jumpstore.adjust_analytics;

/**
 * Mutable slot holder sent by trackAdjustEvent as callback parameters "Parameter1" to
 * "Parameter16". Null slots are omitted. Slots 1 and 2 are always overwritten there with the user
 * id and user type, so callers fill from slot 3.
 */
public class AdjustEventParameter {
    /**
     * The fields are public, so code that writes them directly bypasses namedSlots; a later named
     * setter only sees such a slot as taken if the field is non-null at that moment.
     */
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

    public AdjustEventParameter setCallbackParam16(String callbackParam16) {
        this.callbackParam16 = callbackParam16;
        return this;
    }

    /**
     * Slot taken by each named value. A name takes the lowest slot from 3 up that no other name
     * holds and no numbered setter has filled, the first time it is set; setting it again
     * replaces its value in the same slot. Names set past slot 16 are not sent.
     */
    public final java.util.Map<String, Integer> namedSlots = new java.util.HashMap<String, Integer>();

    /**
     * Worked example on a fresh object: setContentId("a") finds slot 3 empty and records contentId
     * as 3; setPrice("100") skips 3 because namedSlots holds it and takes 4; setContentId("b")
     * then finds 3 in the map and overwrites callbackParam3. If setCallbackParam3("x") had been
     * called first, contentId would have taken 4 instead.
     */
    public final AdjustEventParameter setNamedParam(String name, String value) {
        Integer slot = namedSlots.get(name);
        if (slot == null) {
            slot = 3;
            // A slot counts as taken if any name already maps to it, even when that name's value
            // is null, or if its field was filled by a numbered setter; containsValue scans the
            // whole map, so this is linear in the number of names.
            while (slot <= 16 && (namedSlots.containsValue(slot) || getCallbackParam(slot) != null)) {
                slot++;
            }
            // The slot is recorded even when the loop ran past 16, so a name that found no room
            // keeps slot 17 for good and every later call with it is ignored, even if a slot frees
            // up.
            namedSlots.put(name, slot);
        }
        // Numbered setters called after this do not check namedSlots, so setCallbackParam5 can
        // overwrite a value a name placed in slot 5 while the map still records that name there.
        switch (slot) {
            case 3: return setCallbackParam3(value);
            case 4: return setCallbackParam4(value);
            case 5: return setCallbackParam5(value);
            case 6: return setCallbackParam6(value);
            case 7: return setCallbackParam7(value);
            case 8: return setCallbackParam8(value);
            case 9: return setCallbackParam9(value);
            case 10: return setCallbackParam10(value);
            case 11: return setCallbackParam11(value);
            case 12: return setCallbackParam12(value);
            case 13: return setCallbackParam13(value);
            case 14: return setCallbackParam14(value);
            case 15: return setCallbackParam15(value);
            case 16: return setCallbackParam16(value);
            // Reached only for slot 17, when all of slots 3 to 16 were taken; the value is dropped
            // and the object is returned unchanged.
            default: return this;
        }
    }

    /**
     * Only slots 3 to 16 are answered; 1, 2 and any other number give null, which is fine because
     * the named search never asks about slots outside 3 to 16.
     */
    public final String getCallbackParam(int slot) {
        switch (slot) {
            case 3: return callbackParam3;
            case 4: return callbackParam4;
            case 5: return callbackParam5;
            case 6: return callbackParam6;
            case 7: return callbackParam7;
            case 8: return callbackParam8;
            case 9: return callbackParam9;
            case 10: return callbackParam10;
            case 11: return callbackParam11;
            case 12: return callbackParam12;
            case 13: return callbackParam13;
            case 14: return callbackParam14;
            case 15: return callbackParam15;
            case 16: return callbackParam16;
            default: return null;
        }
    }

    public AdjustEventParameter setContentId(String contentId) {
        return setNamedParam("contentId", contentId);
    }

    public AdjustEventParameter setContentsType(String contentsType) {
        return setNamedParam("contentsType", contentsType);
    }

    /**
     * Names are exact, case-sensitive keys, so setContentType and setContentsType hold separate
     * slots and setting both uses two of them.
     */
    public AdjustEventParameter setContentType(String contentType) {
        return setNamedParam("contentType", contentType);
    }

    public AdjustEventParameter setItemId(String itemId) {
        return setNamedParam("itemId", itemId);
    }

    public AdjustEventParameter setItemType(String itemType) {
        return setNamedParam("itemType", itemType);
    }

    public AdjustEventParameter setItemName(String itemName) {
        return setNamedParam("itemName", itemName);
    }

    public AdjustEventParameter setCategory(String category) {
        return setNamedParam("category", category);
    }

    public AdjustEventParameter setDistributionType(String distributionType) {
        return setNamedParam("distributionType", distributionType);
    }

    public AdjustEventParameter setProductId(String productId) {
        return setNamedParam("productId", productId);
    }

    public AdjustEventParameter setTitle(String title) {
        return setNamedParam("title", title);
    }

    public AdjustEventParameter setAuthor(String author) {
        return setNamedParam("author", author);
    }

    public AdjustEventParameter setPrice(String price) {
        return setNamedParam("price", price);
    }

    public AdjustEventParameter setPaymentTypeParam(String paymentTypeParam) {
        return setNamedParam("paymentTypeParam", paymentTypeParam);
    }

    public AdjustEventParameter setPaidFlag(String paidFlag) {
        return setNamedParam("paidFlag", paidFlag);
    }

    public AdjustEventParameter setFreeFlag(String freeFlag) {
        return setNamedParam("freeFlag", freeFlag);
    }

    public AdjustEventParameter setPurchaseState(String purchaseState) {
        return setNamedParam("purchaseState", purchaseState);
    }

    /**
     * setPurchaseState and setPurchaseStatus also use different keys, so each takes its own slot
     * rather than replacing the other.
     */
    public AdjustEventParameter setPurchaseStatus(String purchaseStatus) {
        return setNamedParam("purchaseStatus", purchaseStatus);
    }

    public AdjustEventParameter setRentalState(String rentalState) {
        return setNamedParam("rentalState", rentalState);
    }

    public AdjustEventParameter setPlanType(String planType) {
        return setNamedParam("planType", planType);
    }

    public AdjustEventParameter setMenuName(String menuName) {
        return setNamedParam("menuName", menuName);
    }

    public AdjustEventParameter setViewerMode(String viewerMode) {
        return setNamedParam("viewerMode", viewerMode);
    }

    public AdjustEventParameter setElapsedSeconds(String elapsedSeconds) {
        return setNamedParam("elapsedSeconds", elapsedSeconds);
    }

    /**
     * This is a named slot of its own from 3 up; trackAdjustEvent separately puts the action's
     * user type in slot 2, so setting this as well sends the value twice.
     */
    public AdjustEventParameter setUserStatus(String userStatus) {
        return setNamedParam("userStatus", userStatus);
    }

    /**
     * A value set here is not compared with the action's getSessionId; whatever string is passed
     * is placed in the slot as given.
     */
    public AdjustEventParameter setSessionId(String sessionId) {
        return setNamedParam("sessionId", sessionId);
    }

    public AdjustEventParameter setCurrentPage(String currentPage) {
        return setNamedParam("currentPage", currentPage);
    }

    public AdjustEventParameter setPageNumber(String pageNumber) {
        return setNamedParam("pageNumber", pageNumber);
    }

    public AdjustEventParameter setPageId(String pageId) {
        return setNamedParam("pageId", pageId);
    }

    public AdjustEventParameter setOpenPage(String openPage) {
        return setNamedParam("openPage", openPage);
    }

    public AdjustEventParameter setAddPage(String addPage) {
        return setNamedParam("addPage", addPage);
    }

    public AdjustEventParameter setAction(String action) {
        return setNamedParam("action", action);
    }

    public AdjustEventParameter setActionType(String actionType) {
        return setNamedParam("actionType", actionType);
    }

    public AdjustEventParameter setStatus(String status) {
        return setNamedParam("status", status);
    }

    public AdjustEventParameter setTarget(String target) {
        return setNamedParam("target", target);
    }

    public AdjustEventParameter setLabel(String label) {
        return setNamedParam("label", label);
    }

    public AdjustEventParameter setValue(String value) {
        return setNamedParam("value", value);
    }

    public AdjustEventParameter setExtra(String extra) {
        return setNamedParam("extra", extra);
    }

    public AdjustEventParameter setRelatedContentId(String relatedContentId) {
        return setNamedParam("relatedContentId", relatedContentId);
    }

    public AdjustEventParameter setRelatedAuthor(String relatedAuthor) {
        return setNamedParam("relatedAuthor", relatedAuthor);
    }

    public AdjustEventParameter setRelatedSeries(String relatedSeries) {
        return setNamedParam("relatedSeries", relatedSeries);
    }

    public AdjustEventParameter setMagazine(String magazine) {
        return setNamedParam("magazine", magazine);
    }

    /**
     * There are more named setters than the fourteen slots from 3 to 16, so on a single object
     * only the first fourteen distinct names set, less any slots already filled by numbered
     * setters, are actually sent.
     */
    public AdjustEventParameter setWriter(String writer) {
        return setNamedParam("writer", writer);
    }
}
