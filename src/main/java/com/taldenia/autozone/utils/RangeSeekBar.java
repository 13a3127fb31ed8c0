package com.taldenia.autozone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb slider that picks a range between fixed bounds, drawn with plain shapes.
 */
public class RangeSeekBar<T extends Number> extends View {
	/**
	 * Opaque ARGB colour of the selected span and of the thumb rings.
	 */
	private static final int ORANGE = 0xFFF1592A;
	// Which thumb a touch holds: none, min, max, or both on one spot (decided on the first move).
	private static final int NONE = 0, MIN = 1, MAX = 2, EITHER = 3;

	private final T absoluteMin;
	private final double absMin, absMax;
	/**
	 * True for every Number type except Double and Float, so those bounds snap to whole steps.
	 */
	private final boolean integral;
	private final float radius, stroke;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double selectedMin, selectedMax;
	private int thumb = NONE;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absoluteMin = absoluteMinValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		integral = !(absoluteMinValue instanceof Double || absoluteMinValue instanceof Float);
		float density = getResources().getDisplayMetrics().density;
		// 12 dp thumb radius and 2 dp ring; at density 2 that is 24 px and 4 px.
		radius = 12 * density;
		stroke = 2 * density;
		selectedMin = absMin;
		selectedMax = absMax;
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * A min above the current max takes the max along, so setting min then max always ends on
	 * the pair given (refreshUI sets stored pairs in that order).
	 */
	public void setSelectedMinValue(T value) {
		selectedMin = clamp(value.doubleValue());
		selectedMax = Math.max(selectedMax, selectedMin);
		invalidate();
	}

	/**
	 * A max below the current min takes the min along.
	 */
	public void setSelectedMaxValue(T value) {
		selectedMax = clamp(value.doubleValue());
		selectedMin = Math.min(selectedMin, selectedMax);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Math.round(16 * radius) : MeasureSpec.getSize(widthMeasureSpec);
		// Fits one thumb with its ring. At density 2 that is 48 + 8 = 56 px, plus padding.
		int height = Math.round(2 * radius + 2 * stroke) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float xMin = toX(selectedMin), xMax = toX(selectedMax);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2 * stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(radius, cy, getWidth() - radius, cy, paint);
		paint.setColor(ORANGE);
		canvas.drawLine(xMin, cy, xMax, cy, paint);
		drawThumb(canvas, xMin, cy);
		drawThumb(canvas, xMax, cy);
	}

	private void drawThumb(Canvas canvas, float x, float cy) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// The stroke is centred on the path, so pulling in by half a stroke keeps the ring's outer
		// edge at radius.
		canvas.drawCircle(x, cy, radius - stroke / 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(ORANGE);
		canvas.drawCircle(x, cy, radius - stroke / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float xMin = toX(selectedMin), xMax = toX(selectedMax);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Exact float equality holds only when both thumbs sit on one spot, for example both
			// at absMin.
			if (xMin == xMax)
				thumb = EITHER;
			else
				thumb = Math.abs(x - xMin) <= Math.abs(x - xMax) ? MIN : MAX;
			// Keeps the enclosing ScrollView from taking over the drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (thumb == NONE)
				return false;
			if (thumb == EITHER) {
				// Thumbs on one spot: the one that can move the way the finger went.
				if (x == xMin)
					return true;
				thumb = x > xMin ? MAX : MIN;
			}
			double value = toValue(x);
			// The min thumb never passes the max and the max never passes the min; at most they
			// meet.
			if (thumb == MIN)
				selectedMin = Math.min(value, selectedMax);
			else
				selectedMax = Math.max(value, selectedMin);
			invalidate();
			if (notifyWhileDragging)
				notifyListener();
			return true;
		case MotionEvent.ACTION_UP:
			// Without notifyWhileDragging the listener hears once, on release. ACTION_CANCEL never
			// notifies.
			if (thumb != NONE && !notifyWhileDragging)
				notifyListener();
			thumb = NONE;
			return true;
		case MotionEvent.ACTION_CANCEL:
			thumb = NONE;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void notifyListener() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, toNumber(selectedMin), toNumber(selectedMax));
	}

	/**
	 * Value to x: the track runs from one thumb radius after the left edge to one before the right.
	 */
	private float toX(double value) {
		// Equal bounds map every value to the left end instead of dividing by zero.
		double normalized = absMax > absMin ? (value - absMin) / (absMax - absMin) : 0;
		return (float) (radius + normalized * (getWidth() - 2 * radius));
	}

	/**
	 * x to value, inverse of toX, clamped into the bounds.
	 */
	private double toValue(float x) {
		float track = getWidth() - 2 * radius;
		// Before layout the width can be 0, and then every touch reads as absMin.
		double normalized = track > 0 ? (x - radius) / track : 0;
		return clamp(absMin + normalized * (absMax - absMin));
	}

	/**
	 * Rounds to a whole step for integer types and keeps the value inside the bounds.
	 */
	private double clamp(double value) {
		if (integral)
			value = Math.round(value);
		return Math.max(absMin, Math.min(absMax, value));
	}

	/**
	 * Gives the value back as the number type of the bounds.
	 */
	@SuppressWarnings("unchecked")
	private T toNumber(double value) {
		Number n;
		// The casts truncate, but integral values were already rounded in clamp, so 42.0 gives 42.
		if (absoluteMin instanceof Integer)
			n = Integer.valueOf((int) value);
		else if (absoluteMin instanceof Long)
			n = Long.valueOf((long) value);
		else if (absoluteMin instanceof Short)
			n = Short.valueOf((short) value);
		else if (absoluteMin instanceof Byte)
			n = Byte.valueOf((byte) value);
		else if (absoluteMin instanceof Float)
			n = Float.valueOf((float) value);
		else
			n = Double.valueOf(value);
		return (T) n;
	}
}
