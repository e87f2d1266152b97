/*
 * Six primitive kinds, from point lists to triangle fans.
 */
package jp.welvimex.android.mars.core;

/**
 * プリミティブの種類を表します．
 */
public enum PrimitiveType {

    POINT_LIST,

    LINE_LIST,

    LINE_STRIP,

    TRIANGLE_LIST,

    TRIANGLE_STRIP,

    TRIANGLE_FAN
}
