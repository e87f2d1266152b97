package com.talbeza.android.ibunko;

import java.io.Serializable;

/**
 * ブックの色情報
 */
public class BookColor implements Serializable {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID  = -6771692514687742425L;
}
