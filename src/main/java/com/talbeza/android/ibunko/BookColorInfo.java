package com.talbeza.android.ibunko;

import java.io.Serializable;

/**
 * ブックの色情報
 *
 */
public class BookColorInfo implements Serializable {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID  = -7364185168331317387L;

}
