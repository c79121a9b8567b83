/*
 * A text view that swaps its face for the system sans-serif family, which is Roboto on Android,
 * keeping the style that its attributes gave.
 */
package com.albelix.extend;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's text view, set in Roboto. */
public class MFRobotoTextView extends AppCompatTextView {

    public MFRobotoTextView(Context context) {
        this(context, null);
    }

    public MFRobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no typeface yet, the style is NORMAL.
        setTypeface(Typeface.create("sans-serif", getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
    }
}
