/*
 * One Matrix holds the whole image transform. resetZoom rebuilds it as a centred fit whenever the
 * drawable or the view size changes, a pinch post-scales it around the gesture focus, and a
 * one-finger drag post-translates it. mZoom is the scale relative to that fit. The touch handler
 * uses it to decide whether panning is allowed and whether the parent may still take the gesture.
 */
package com.soltadex.autographer.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms with a pinch (1x to 4x) and pans a zoomed
 * image with one finger. resetZoom returns to the fitted image.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mZoom = 1f;
	/**
	 * These hold the previous touch position, so each move pans by the distance since the last
	 * event, not since the finger went down.
	 */
	private float mLastX, mLastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The requested zoom is clamped to 1..MAX_ZOOM and the applied factor is
				// recomputed from it, so a pinch past a limit scales only up to that limit. At
				// zoom 3.5 with factor 1.5, the new zoom is 4 and the matrix is scaled by 4 / 3.5
				// ≈ 1.14.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
				factor = newZoom / mZoom;
				mZoom = newZoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	/** Fits the image into the view, centred, at zoom 1. */
	public void resetZoom() {
		mZoom = 1f;
		mMatrix.reset();
		Drawable d = getDrawable();
		// Without a drawable of known size and a measured view, the matrix stays the identity and
		// no ratio divides by zero. onSizeChanged calls this again once the view has a size.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio fits the whole image. A 640x480 image in a 320x400 view gets
			// min(0.5, 0.83) = 0.5, so it becomes 320x240 and is moved down by (400 - 240) / 2 =
			// 80.
			float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first, so isInProgress is already current when the move
		// case checks it.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// One finger pans a zoomed image; at zoom 1 the pager keeps the swipe.
			if (mZoom > 1f && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Once zoomed, the parent is asked not to intercept, so drags pan the image instead of
		// being taken by the container.
		if (mZoom > 1f) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Returning true for every event keeps the following move and up events coming to this
		// view.
		return true;
	}
}
