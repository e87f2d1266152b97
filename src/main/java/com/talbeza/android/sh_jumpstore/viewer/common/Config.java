/*
 * A Hashtable with Object keys and values used as a settings table; its methods are synchronized
 * and it rejects null keys and values.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import java.util.Hashtable;

/********************************************************************************/
/* 設定情報テーブルクラス */
/********************************************************************************/
public class Config extends Hashtable<Object, Object> {
	public static final long serialVersionUID = 1L;
}
