/*
 * An empty interface that declares no methods.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public interface OnDragListener {
}
