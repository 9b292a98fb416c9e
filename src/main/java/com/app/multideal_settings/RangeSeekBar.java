/*
 * Draws and edits a two-thumb range over a numeric interval. Selected values are kept as fractions
 * from 0 to 1. valueToNormalized and normalizedToValue convert between these fractions and the
 * absolute interval, while normalizedToScreen and screenToNormalized map them to x pixels inset by
 * the thumb radius. On ACTION_DOWN the nearer thumb is chosen, and each later move or up moves
 * that thumb, redraws and reports both values converted back to T. The two setters clamp against
 * the other thumb, and they do not notify the listener.
 */
package com.app.multideal_settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs selecting a range between an absolute min and max. A touch moves the
 * nearer thumb; the listener hears every change made by touch.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Kept only for its runtime type, which normalizedToValue uses to choose the number type it
	 * returns.
	 */
	private final T absolute_min;
	private final double absolute_min_value, absolute_max_value;
	// selected values as fractions of the bar, 0 to 1
	private double normalized_min = 0d, normalized_max = 1d;
	/**
	 * Decided on ACTION_DOWN and read on every following move and up until the next down.
	 */
	private boolean min_pressed;
	private final float thumb_radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absolute_min = absoluteMinValue;
		absolute_min_value = absoluteMinValue.doubleValue();
		absolute_max_value = absoluteMaxValue.doubleValue();
		// A 12 dp radius in pixels; at density 2 it is 24 px.
		thumb_radius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setSelectedMinValue(T value) {
		// The min cannot pass the current max. For example, on a 0..100 bar with the max at 0.5,
		// setting the min to 80 gives 0.8, which is clamped to 0.5. When both values move up, set
		// the max first.
		normalized_min = Math.max(0d, Math.min(normalized_max, valueToNormalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// The max cannot fall below the current min, and it is clamped to 1.
		normalized_max = Math.min(1d, Math.max(normalized_min, valueToNormalized(value)));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// Computed for every action and already clamped to 0..1, so a finger beyond either end
		// pins the thumb there.
		double touched = screenToNormalized(event.getX());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// on a tie the side of the touch decides
			double to_min = Math.abs(touched - normalized_min), to_max = Math.abs(touched - normalized_max);
			// With the min at 0.2 and the max at 0.6, a touch at 0.45 is 0.25 from the min and
			// 0.15 from the max, so the max thumb moves. With both thumbs at 0.5, a touch at 0.3
			// picks the min and a touch at 0.7 picks the max.
			min_pressed = to_min < to_max || (to_min == to_max && touched < normalized_min);
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (min_pressed)
				normalized_min = Math.min(touched, normalized_max);
			else
				normalized_max = Math.max(touched, normalized_min);
			invalidate();
			if (listener != null)
				listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalized_min), normalizedToValue(normalized_max));
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				setPressed(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		// Returns true for every action while the bar is enabled, so the whole gesture stays with
		// this view.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200 px is used only when the parent gives no width limit.
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		// Three thumb radii tall, cut down to the parent's size whenever it gives one.
		int height = (int) (thumb_radius * 3);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float min_x = normalizedToScreen(normalized_min), max_x = normalizedToScreen(normalized_max);
		paint.setStrokeWidth(thumb_radius / 3);
		paint.setColor(Color.GRAY);
		// The grey track runs between the two end centres of the thumbs, inset by one radius on
		// each side.
		canvas.drawLine(thumb_radius, y, getWidth() - thumb_radius, y, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawLine(min_x, y, max_x, y, paint);
		canvas.drawCircle(min_x, y, thumb_radius, paint);
		canvas.drawCircle(max_x, y, thumb_radius, paint);
	}

	private double valueToNormalized(T value) {
		// An empty interval maps every value to 0, which avoids dividing by zero.
		if (absolute_max_value == absolute_min_value)
			return 0d;
		return (value.doubleValue() - absolute_min_value) / (absolute_max_value - absolute_min_value);
	}

	/**
	 * Back to the number type of the absolute values; whole types are rounded.
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// On an Integer bar from 0 to 100, a fraction of 0.456 gives 45.6, which rounds to 46.
		double value = absolute_min_value + normalized * (absolute_max_value - absolute_min_value);
		Number number;
		if (absolute_min instanceof Integer)
			number = Integer.valueOf((int) Math.round(value));
		else if (absolute_min instanceof Long)
			number = Long.valueOf(Math.round(value));
		else if (absolute_min instanceof Float)
			number = Float.valueOf((float) value);
		else
			number = Double.valueOf(value);
		return (T) number;
	}

	private float normalizedToScreen(double normalized) {
		// With a 248 px width and a 24 px radius, the bar is 200 px long, so 0.5 maps to x = 124.
		return (float) (thumb_radius + normalized * (getWidth() - 2 * thumb_radius));
	}

	private double screenToNormalized(float x) {
		float bar_width = getWidth() - 2 * thumb_radius;
		// Before layout the width is 0, so every touch reads as 0.
		if (bar_width <= 0)
			return 0d;
		return Math.max(0d, Math.min(1d, (x - thumb_radius) / bar_width));
	}
}
