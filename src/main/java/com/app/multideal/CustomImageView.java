package com.app.multideal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The deal image view used in the deal rows and the map info window.
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
