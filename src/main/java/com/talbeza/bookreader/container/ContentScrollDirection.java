package com.talbeza.bookreader.container;

/**
 * Scroll direction of contents definition.
 *
 */
public enum ContentScrollDirection {
    /**
     * This is the only value; getContentScrollDirection returns null when the OPF does not specify
     * one.
     */
    TOP_TO_BOTTOM;
}
