package com.torrara.teledr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat button: the framework's button without the raised press animation.
 */
public class FButton extends Button {
    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStateListAnimator(null);
    }
}
