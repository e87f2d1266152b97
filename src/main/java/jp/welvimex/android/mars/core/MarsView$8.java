package jp.welvimex.android.mars.core;

import jp.welvimex.android.mars.core.setting.ContentColor;

public class MarsView$8 implements Runnable {
    public ContentColor colorSpec;
    public String property;
    public String value;
    public MarsView marsView;

    public void run() {
        // loadBytecode follows so the style change takes effect in the same step.
        MarsView.getViewerCore(this.marsView).setStyleProperty(this.value, this.property, this.colorSpec);
        MarsView.getViewerCore(this.marsView).loadBytecode();
    }
}
