package com.app.multideal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The action bar title text view.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
