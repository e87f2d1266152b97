/*
 * Pairs the target URL with the encoded body for one inquiry post.
 */
package com.talbeza.android.sh_jumpstore.preference;

public class InquiryMessage {
    public String body;
    public String url;

    InquiryMessage(String url, String body) {
        this.body = body;
        this.url = url;
    }
}
