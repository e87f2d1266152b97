package com.talbeza.android.sh_jumpstore.preference;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span on the FAQ note text; a tap opens the FAQ page.
 */
class InquiryForm$4 extends ClickableSpan {
  private final InquiryForm form;

  InquiryForm$4(InquiryForm form) {
    this.form = form;
  }

  public void onClick(View widget) {
    form.openFaq();
  }
}
