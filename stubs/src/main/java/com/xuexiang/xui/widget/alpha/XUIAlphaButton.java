/*
 * Stand-in for XUI's XUIAlphaButton (com.xuexiang.xui), which no registry here serves: a Button
 * that turns half transparent while pressed.
 */
package com.xuexiang.xui.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class XUIAlphaButton extends Button {

    public XUIAlphaButton(Context context) {
        super(context);
    }

    public XUIAlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1f);
    }
}
