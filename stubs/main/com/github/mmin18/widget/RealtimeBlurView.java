// Stand-in for the blur view library (com.github.mmin18:realtimeblurview is not served here): a
// plain translucent cover over what lies below it.
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xAA9E9E9E);
    }
}
