/*
 * EditText subclass for layout inflation; it only passes the context and XML attributes to the
 * superclass and adds no behaviour.
 */
package com.norsato.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text panel's input field.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
