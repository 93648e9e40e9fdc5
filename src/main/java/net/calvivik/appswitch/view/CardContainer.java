/*
 * A FrameLayout with no behaviour of its own; its two constructors let layouts inflate it under a
 * distinct type.
 */
package net.calvivik.appswitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardContainer extends FrameLayout {
 
    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public CardContainer(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }
   
}
