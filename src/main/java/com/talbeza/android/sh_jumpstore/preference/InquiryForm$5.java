package com.talbeza.android.sh_jumpstore.preference;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Underline span for the FAQ link text; the form argument is not used.
 */
class InquiryForm$5 extends UnderlineSpan {
  InquiryForm$5(InquiryForm form) {}

  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(true);
  }
}
