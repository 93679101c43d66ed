/*
 * Keeps progress, max and the room marker in plain fields, and onDraw redraws from them; every
 * setter calls invalidate. Sizes derive from the smaller side of the view, so the dial stays
 * round. Touch goes through track to updateProgress, which clamps and notifies only on a real
 * change; setProgress takes the same path with fromUser false.
 */
package com.EvtaTix.heat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round setpoint dial. The arc is centred in the view and runs clockwise from 135 degrees
 * (lower left) over 270 degrees to 45 degrees (lower right), angles as on a Canvas (0 at three
 * o'clock, clockwise). Progress 0..max is spread evenly along it. A marker with a label shows the
 * room temperature on the same scale. Dragging an enabled arc moves the progress to the touched
 * angle; lifting the finger calls onStopTrackingTouch.
 */
public class SeekArc extends View {
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private int max = 100;
	private int progress = 0;
	private float temp = 0;
	private String tempLabel = "";
	private OnSeekArcChangeListener listener;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.rgb(255, 142, 0));
		markPaint.setTextAlign(Paint.Align.CENTER);
		setBlue(false);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
		listener = l;
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setArcColor(int color) {
		arcPaint.setColor(color);
		invalidate();
	}

	/**
	 * true: the cold scheme of a cooling unit (pale blue track, blue marker).
	 */
	public void setBlue(boolean blue) {
		trackPaint.setColor(blue ? Color.rgb(200, 225, 250) : Color.rgb(230, 230, 230));
		markPaint.setColor(blue ? Color.rgb(3, 123, 255) : Color.rgb(120, 120, 120));
		invalidate();
	}

	/**
	 * Room temperature marker; temp is on the progress scale, label is the text drawn beside it.
	 */
	public void setTemp(float temp, String label) {
		this.temp = temp;
		tempLabel = label;
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}

	// Keeps progress inside 0..max and tells the listener when it changed.
	private void updateProgress(int p, boolean fromUser) {
		p = Math.max(0, Math.min(p, max));
		// An unchanged value returns early with no callback and no redraw, so move events within
		// one step stay quiet.
		if (p == progress)
			return;
		progress = p;
		if (listener != null)
			listener.onProgressChanged(this, progress, fromUser);
		invalidate();
	}

	// Angle on the arc for a value on the progress scale, clamped to the arc's ends.
	private float angleOf(float value) {
		// A max of 0 or less puts every value at the start angle instead of dividing by zero. With
		// max 60, value 30 gives 135 + 270 * 0.5 = 270 degrees, straight up.
		float f = max > 0 ? value / max : 0;
		return START_ANGLE + SWEEP_ANGLE * Math.max(0f, Math.min(f, 1f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In a 400 by 300 view: side 300, stroke 15, radius 150 - 30 = 120, so the stroke and the
		// dot stay inside the view.
		float side = Math.min(getWidth(), getHeight());
		float stroke = side / 20f;
		float r = side / 2f - stroke * 2;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		trackPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		// Progress is drawn only when the dial is enabled; a disabled dial shows the bare track
		// and still shows the marker.
		if (isEnabled() && max > 0)
			canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * progress / max, false, arcPaint);
		// Room temperature: a dot on the arc and its label just inside it.
		double a = Math.toRadians(angleOf(temp));
		markPaint.setTextSize(stroke * 1.2f);
		canvas.drawCircle(cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), stroke / 2f, markPaint);
		// The label sits two strokes inside the arc on the dot's radius line; the half-stroke
		// added to y lowers the baseline toward the text's middle.
		float lr = r - stroke * 2;
		canvas.drawText(tempLabel, cx + lr * (float) Math.cos(a), cy + lr * (float) Math.sin(a) + stroke / 2f, markPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onStartTrackingTouch(this);
			track(event);
			break;
		case MotionEvent.ACTION_MOVE:
			track(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The lift position is applied before onStopTrackingTouch, so the listener reads the
			// final progress.
			track(event);
			if (listener != null)
				listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	// Maps the touch angle to progress; a touch in the gap at the bottom goes to the nearer end.
	private void track(MotionEvent event) {
		// atan2 of the offset from the centre gives -180..180 degrees in screen coordinates, the
		// same frame as the Canvas angles used for drawing.
		float deg = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		// Measured from the arc start and brought into 0..360. A touch straight up (-90) gives
		// (-90 - 135 + 720) % 360 = 135, half the sweep, which with max 60 rounds to 30.
		float rel = (deg - START_ANGLE + 720f) % 360f;
		if (rel > SWEEP_ANGLE)
			rel = rel > SWEEP_ANGLE + (360f - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
		updateProgress(Math.round(rel / SWEEP_ANGLE * max), true);
	}
}
