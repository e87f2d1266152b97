/*
 * Implements NavItem with a constructor taking a title and a level.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public class SimpleNavItem implements NavItem {
    public SimpleNavItem(@NonNull String title, int level) {

    }
}
