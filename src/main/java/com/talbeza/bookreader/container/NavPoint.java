/*
 * Navigation entry that promises a non-null Android Uri and default label, and also exposes a play
 * order.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface NavPoint extends NavigationItem{
  @Override
  @NonNull
  Uri getUri();
  /**
   * @return  既定のラベル
   */
  @NonNull
  String getDefaultLabel();
  int    getPlayOrder();
}
