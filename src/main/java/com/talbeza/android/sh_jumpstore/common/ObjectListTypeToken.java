package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * ジャンプストア側独自の TypeToken の実装クラス
 *
 */
public final class ObjectListTypeToken extends TypeToken<ArrayList<Object>> {
}
