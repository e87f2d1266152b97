/*
 * Four screen directions; MarsView$12 maps their ordinals 0 to 3 to cases 1 to 4.
 */
package jp.welvimex.android.mars.core;

public enum PhysicalDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
