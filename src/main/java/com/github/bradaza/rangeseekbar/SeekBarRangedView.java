/*
 * Values map linearly onto the span between the thumb centres at the two ends, and toX and toValue
 * convert both ways. The selected-value setters clamp into the range and against the other thumb,
 * then report onChanged; the bound setters only pull the selection inside and redraw. A touch
 * picks a thumb on down, drags it with onChanging calls, and reports onChanged on up or cancel.
 */
package com.github.bradaza.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.bradaza.rangeseekbar.RangeSeekBarIds.RangeSeekBarStyleable;

/**
 * A bar with two thumbs that select a range between minValue and maxValue. A touch drags the
 * thumb nearest to it.
 */
public class SeekBarRangedView extends View {

    public interface OnSeekBarRangedChangeListener {
        /** A drag ended or a selected value was set. */
        void onChanged(SeekBarRangedView view, float minValue, float maxValue);

        /** A thumb is being dragged. */
        void onChanging(SeekBarRangedView view, float minValue, float maxValue);
    }

    /**
     * One Paint is reused for every shape, and onDraw sets its colour and width before each use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue;
    private float maxValue;
    private float selectedMinValue;
    private float selectedMaxValue;
    private final boolean rounded;
    private final int backgroundColor;
    private final int progressColor;
    private final float backgroundHeight;
    private final float progressHeight;
    private final float thumbRadius;
    private boolean draggingMin;
    private OnSeekBarRangedChangeListener listener;

    public SeekBarRangedView(Context context) {
        this(context, null);
    }

    public SeekBarRangedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, RangeSeekBarStyleable.SeekBarRangedView);
        minValue = a.getFloat(RangeSeekBarStyleable.SeekBarRangedView_min, 0f);
        maxValue = a.getFloat(RangeSeekBarStyleable.SeekBarRangedView_max, 100f);
        // Unless set, the selection starts as the full range, 0 to 100 by default.
        selectedMinValue = a.getFloat(RangeSeekBarStyleable.SeekBarRangedView_currentMin, minValue);
        selectedMaxValue = a.getFloat(RangeSeekBarStyleable.SeekBarRangedView_currentMax, maxValue);
        rounded = a.getBoolean(RangeSeekBarStyleable.SeekBarRangedView_rounded, false);
        backgroundColor = a.getColor(RangeSeekBarStyleable.SeekBarRangedView_backgroundColor, Color.LTGRAY);
        backgroundHeight = a.getDimension(RangeSeekBarStyleable.SeekBarRangedView_backgroundHeight, 2 * density);
        progressColor = a.getColor(RangeSeekBarStyleable.SeekBarRangedView_progressColor, Color.DKGRAY);
        progressHeight = a.getDimension(RangeSeekBarStyleable.SeekBarRangedView_progressHeight, 4 * density);
        a.recycle();
        // The radius is not an attribute: it is 10 dp, so 20 pixels at density 2, and it also sets
        // the end insets and the measured height.
        thumbRadius = 10 * density;
    }

    public void setOnSeekBarRangedChangeListener(OnSeekBarRangedChangeListener listener) {
        this.listener = listener;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        // Raising the minimum pulls the selection up without calling the listener: a minimum of 10
        // with a selection of 5 to 50 gives 10 to 50.
        selectedMinValue = Math.max(selectedMinValue, minValue);
        selectedMaxValue = Math.max(selectedMaxValue, minValue);
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        selectedMinValue = Math.min(selectedMinValue, maxValue);
        selectedMaxValue = Math.min(selectedMaxValue, maxValue);
        invalidate();
    }

    public float getSelectedMinValue() {
        return selectedMinValue;
    }

    public void setSelectedMinValue(float value) {
        // The value is kept between minValue and the other thumb: with a range of 0 to 100 and a
        // selected max of 60, 80 becomes 60 and -5 becomes 0.
        selectedMinValue = Math.max(minValue, Math.min(value, selectedMaxValue));
        changed();
    }

    public float getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMaxValue(float value) {
        selectedMaxValue = Math.min(maxValue, Math.max(value, selectedMinValue));
        changed();
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.onChanged(this, selectedMinValue, selectedMaxValue);
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(float value) {
        float range = maxValue - minValue;
        // Width 240, no padding and radius 20 give a span of 20 to 220, so 25 in 0 to 100 lands at
        // 20 + 0.25 * 200 = 70. An empty or inverted range puts every value at the left end.
        return left() + (range <= 0 ? 0 : (value - minValue) / range * (right() - left()));
    }

    private float toValue(float x) {
        float width = right() - left();
        // Before layout there is no usable width, so every touch reads as minValue.
        if (width <= 0) return minValue;
        // Touches beyond either end give the bound value rather than leaving the range.
        float fraction = Math.max(0f, Math.min(1f, (x - left()) / width));
        return minValue + fraction * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is the thumb diameter plus vertical padding, and resolveSize still
        // honours an exact or smaller parent size.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float x1 = toX(selectedMinValue);
        float x2 = toX(selectedMaxValue);
        paint.setStrokeCap(rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(backgroundHeight);
        // The full track is drawn first, then the selected stretch and both thumbs over it in the
        // progress colour.
        canvas.drawLine(left(), cy, right(), cy, paint);
        paint.setColor(progressColor);
        paint.setStrokeWidth(progressHeight);
        canvas.drawLine(x1, cy, x2, cy, paint);
        canvas.drawCircle(x1, cy, thumbRadius, paint);
        canvas.drawCircle(x2, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the nearer thumb, with ties going to the max thumb unless the touch lies
                // below the min. With 20 to 60, a touch at 40 takes the max; with both thumbs at
                // 50, a touch at 30 takes the min and one at 70 the max, so stacked thumbs can be
                // pulled apart either way.
                draggingMin = value < selectedMinValue
                        || Math.abs(value - selectedMinValue) < Math.abs(value - selectedMaxValue);
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // the thumb jumps to the touch, as on a move
            case MotionEvent.ACTION_MOVE:
                // Thumbs may meet but never cross, since each is clamped at the other's value.
                if (draggingMin) selectedMinValue = Math.min(value, selectedMaxValue);
                else selectedMaxValue = Math.max(value, selectedMinValue);
                invalidate();
                if (listener != null) listener.onChanging(this, selectedMinValue, selectedMaxValue);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onChanged(this, selectedMinValue, selectedMaxValue);
                return true;
        }
        // Other actions, such as a second pointer going down, are not consumed.
        return false;
    }
}
