package com.talbeza.android.sh_jumpstore.store;

import java.util.StringTokenizer;

public class TagSearchItem {

    // Item code (first column)
    public String itemCode       = "-1";
    // Priority (second column)
    public Integer priority      = -1;
    // Tag group (part of the third column before "_")
    public String tagGroup     = "-1";
    // Tag value (part of the third column after "_")
    public String tagValue     = "-1";
    // Text the item was parsed from
    public String raw            = "";

    /**
     * Leaves every field at its default, "-1" or -1, with raw empty.
     */
    public TagSearchItem() {
    }

    /**
     * Returns the priority.
     * @return priority
     */
    public Integer getPriority() {
        return priority;
    }
    /**
     * Returns the tag value.
     * @return tag value
     */
    public String getTagValue() {
        return tagValue;
    }
    /**
     * Returns the raw text.
     * @return raw text
     */
    public String getRaw() {
        return raw;
    }
    /**
     * Returns the tag group.
     * @return tag group
     */
    public String getTagGroup() {
        return tagGroup;
    }

    /**
     * Returns the item code.
     * @return item code
     */
    public String getItemCode() {
        return itemCode;
    }
    /**
     * Sets the priority.
     * @param priority priority
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Sets the raw text.
     * @param raw raw text
     */
    public void setRaw(String raw) {
        this.raw = raw;
    }
    /**
     * Sets the tag group.
     * @param tagGroup tag group
     */
    public void setTagGroup(String tagGroup) {
        this.tagGroup = tagGroup;
    }
    /**
     * Sets the item code.
     * @param itemCode item code
     */
    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }
    /**
     * Sets the tag value.
     * @param tagValue tag value
     */
    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Parses a line of the form ITEM_CODE┃PRIORITY┃TAGGROUP_TAGVALUE.
     * Missing columns keep their defaults; an unparsable priority becomes -1.
     *
     * @param text raw text
     */
    public TagSearchItem(String text) {
        // Null text fails at the tokenizer below, after raw has already been set.
        raw = text;
        // Splits on the heavy vertical bar character; StringTokenizer skips empty tokens, so an
        // empty column shifts later columns left instead of leaving a gap.
        StringTokenizer tokenizer = new StringTokenizer(text, "\u2503");
        if (tokenizer.hasMoreTokens()) {
            itemCode = tokenizer.nextToken();
        }
        try {
            if (tokenizer.hasMoreTokens()) {
                // Integer.valueOf accepts an optional sign but no spaces, so " 5" fails and falls
                // back to -1.
                priority = Integer.valueOf(tokenizer.nextToken());
            }
        } catch (NumberFormatException e) {
            priority = -1;
        }
        if (tokenizer.hasMoreTokens()) {
            // Only the first two underscore-separated pieces are kept; "genre_action_x" yields
            // group "genre" and value "action", and "_x" yields group "x" with the value left at
            // "-1".
            StringTokenizer tagTokenizer = new StringTokenizer(tokenizer.nextToken(), "_");
            if (tagTokenizer.hasMoreTokens()) {
                tagGroup = tagTokenizer.nextToken();
            }
            if (tagTokenizer.hasMoreTokens()) {
                tagValue = tagTokenizer.nextToken();
            }
        }
    }
}
