package com.talbeza.android.ibunko;

import java.io.Serializable;

/**
 * ブックの情報
 */
public class BookInfo implements Serializable {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID  = 6980451698391581624L;
}
