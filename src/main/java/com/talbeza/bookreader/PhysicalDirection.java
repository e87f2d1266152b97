/*
 * Converts between forward or backward page turns and screen left or right, given the book's page
 * progression direction.
 */
package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageProgressionDirection;

public enum PhysicalDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    public static PhysicalDirection convertToPhysicalDirection(boolean isForward, PageProgressionDirection pageProgressionDirection) {
        // Forward in left-to-right gives RIGHT, and forward in any other progression gives LEFT;
        // backward gives the opposite side.
        return isForward == (pageProgressionDirection == PageProgressionDirection.LEFT_TO_RIGHT) ? RIGHT : LEFT;
    }

    public boolean isForward(PageProgressionDirection pageProgressionDirection) {
        // Inverse of the conversion above; UP, DOWN and LEFT are all treated as not RIGHT.
        return (this==RIGHT) == (pageProgressionDirection == PageProgressionDirection.LEFT_TO_RIGHT);
    }
}
