package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Gson type of an error answer read as a JSON array of objects (CheckLatestSubContentsTask).
 */
public class MGConnectionManager$1 extends TypeToken<List<Map>> {
}
