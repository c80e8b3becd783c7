/*
 * Draws the scanning overlay that sits over the camera preview, and turns two-finger pinches into
 * zoom rates. Each onDraw asks the CameraManager for the frame rectangle and darkens everything
 * outside it. It then draws L-shaped corner marks, a scan-line bitmap that moves down one step per
 * redraw, and a tips text below the frame, and schedules the next redraw 10 ms later. Touch events
 * keep one pooled TouchHistory per pointer in a SparseArray. The distance between the first and
 * last tracked pointers, compared with the distance at the last pointer change, becomes a zoom
 * rate handed to the GestureChangedListener. setCameraManager must be called before anything is
 * drawn; until then onDraw only reschedules itself.
 */
package com.renvenix.x431pro.scanner.vin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.Pools;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.renvenix.x431pro.scanner.vin.camera.CameraManager;
import com.google.zxing.ResultPoint;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the scanner line
 * animation and a tips text.
 * 
 */
public final class ViewfinderView extends View {

	/**
	 * The scan line's position is a step counter from 0 to 199, and the offset from the frame top
	 * is step * frameHeight / 200, so the line crosses the frame in 200 redraws.
	 */
	private static final int SCANNER_LINE_SCALE = 200;
	/**
	 * Delay in milliseconds before the next redraw, used both for the animation and for retrying
	 * while the camera is not ready.
	 */
	private static final long ANIMATION_DELAY = 10L;
	private static final int TEXT_SIZE = 16;
	private static final int TEXT_PADDING_TOP = 10;

	private final Paint paint;
	private final int maskColor;
	private final int cornerColor;
	private final int tipsColor;

	private final String tips;

	private CameraManager cameraManager;
	/**
	 * Current scan-line step in the range 0..SCANNER_LINE_SCALE-1, advanced once per onDraw.
	 */
	private float currenScannerLineScale;
	private final float fontScale;
	private boolean mHasTouch = false;
	/**
	 * Distance in pixels between the first and last tracked pointers at the last pointer change; 0
	 * means fewer than two fingers, and that disables zooming in ACTION_MOVE.
	 */
	private double mInitGestureDistance;
	/**
	 * Running zoom rate, replaced by whatever the listener returns after each step.
	 */
	private double mOldZoomRate;
	GestureChangedListener mGestureChangedListener;
	Bitmap scannerBitmap;
	private float density;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.vin_viewfinder_mask);
		cornerColor = resources.getColor(R.color.vin_viewfinder_corner);
		tipsColor = resources.getColor(R.color.vin_viewfinder_tips);

		

		tips = resources.getString(R.string.plate_detect_msg_viewfinder_tips);

		fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
		density = getContext().getResources().getDisplayMetrics().density;
		DeviceLog.d("ViewfinderView", " density=" + density);

		mInitGestureDistance = 0;
		mOldZoomRate = 0;
		mGestureChangedListener = null;

		currenScannerLineScale = 0;
		// Decoded once here and stretched into the frame's width on every draw.
		scannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.viewfinder_scan_line);

	}

	public void setGestureChangedListener(GestureChangedListener listener) {
		mGestureChangedListener = listener;
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		if (cameraManager == null) {
			// not ready yet, try again later
			postInvalidateDelayed(ANIMATION_DELAY);
			return;
		}
		// A null rectangle means the camera is not configured yet, so the view retries after the
		// animation delay.
		Rect frame = cameraManager.getViewfinderRectInPreview(width, height);
		if (frame == null) {
			postInvalidateDelayed(ANIMATION_DELAY);
			return;
		}
		// A 1 dp strip beyond the frame's right and bottom edges is left out of the mask.
		int disInterval = (int) (1 * density);
		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(maskColor);
		// Four rectangles cover the area outside the frame without overlapping: a full-width band
		// above, strips left and right of the frame, and a full-width band below.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + disInterval, paint);
		canvas.drawRect(frame.right + disInterval, frame.top, width, frame.bottom + disInterval, paint);
		canvas.drawRect(0, frame.bottom + disInterval, width, height, paint);

		paint.setColor(cornerColor);
		// Each corner is an L made of a 25 dp by 5 dp bar along the edge and a 5 dp wide arm; at
		// density 2 the bar is 50 by 10 pixels.
		int cornerWidth = (int) (25 * density);
		int cornerHeight = (int) (5 * density);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerHeight, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerHeight, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerHeight, frame.left + cornerWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerHeight, frame.right, frame.bottom, paint);

		// The vertical arms start where the horizontal bars end (cornerHeight in from the edge),
		// so the two parts of each L do not overlap.
		canvas.drawRect(frame.left, frame.top + cornerHeight, frame.left + cornerHeight, frame.top + cornerWidth,
				paint);
		canvas.drawRect(frame.right - cornerHeight, frame.top + cornerHeight, frame.right, frame.top + cornerWidth,
				paint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerHeight, frame.bottom - cornerHeight,
				paint);
		canvas.drawRect(frame.right - cornerHeight, frame.bottom - cornerWidth, frame.right, frame.bottom - cornerHeight,
				paint);

		int paddingWidth = (int) (2 * density);
		// Draw the scanner line bitmap
		int offsetTop = (int) ((currenScannerLineScale * frame.height()) / SCANNER_LINE_SCALE);

		int bitmapBottom = offsetTop + scannerBitmap.getHeight();
		// Once the bitmap would reach the frame's bottom edge, its bottom is clamped to the frame
		// height, so the line is squeezed instead of drawn below the frame.
		if (bitmapBottom + 1 >= frame.height()) {
			bitmapBottom = frame.height();
		}

		Rect r1 = new Rect(frame.left - paddingWidth, frame.top + offsetTop, frame.right - paddingWidth, frame.top
				+ bitmapBottom);
		// Wraps from 199 back to 0, so the line restarts at the top of the frame.
		currenScannerLineScale = (currenScannerLineScale + 1) % SCANNER_LINE_SCALE;
		canvas.drawBitmap(scannerBitmap, null, r1, paint);

		// draw text
		canvas.save();
		TextPaint tp = new TextPaint();
		tp.setColor(tipsColor);
		tp.setTypeface(Typeface.create("System", Typeface.BOLD));
		tp.setStyle(Paint.Style.FILL_AND_STROKE);
		int textSize = sp2px(fontScale, TEXT_SIZE);
		tp.setTextSize(textSize);
		// The layout is as wide as the canvas and center-aligned, so the tips are centered
		// horizontally and wrap onto more lines if they are too long.
		StaticLayout myStaticLayout = new StaticLayout(tips, tp, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F,
				0.0F, false);
		// Moves the origin to 10 dp below the frame's bottom edge before the text is drawn.
		canvas.translate(0, frame.bottom + TEXT_PADDING_TOP * density);
		myStaticLayout.draw(canvas);
		canvas.restore();

		// Request another update at the animation interval, but only
		// repaint the framing rect,
		// not the entire viewfinder mask.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK removes the pointer-index bits so multi-touch actions match the cases below.
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		// The first finger down starts a new record and clears the pinch baseline.
		case MotionEvent.ACTION_DOWN: {
			final int pointId = event.getPointerId(0);
			TouchHistory data = TouchHistory.obtain(event.getX(0), event.getY(0), event.getPressure(0));
			data.label = "id: " + 0;
			mTouches.put(pointId, data);
			mHasTouch = true;
			mInitGestureDistance = 0;
			break;
		}
		// The last finger up removes its record, returns it to the pool and ends the gesture.
		case MotionEvent.ACTION_UP: {
			final int pointId = event.getPointerId(0);
			TouchHistory data = mTouches.get(pointId);
			mTouches.remove(pointId);
			data.recycle();
			mHasTouch = false;
			mInitGestureDistance = 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Every active pointer is updated; its previous position is pushed into its history
			// before the new position is stored.
			for (int i = 0; i < event.getPointerCount(); i++) {
				final int pointId = event.getPointerId(i);
				TouchHistory data = mTouches.get(pointId);
				data.addHistory(data.x, data.y);
				data.setTouch(event.getX(i), event.getY(i), event.getPressure(i));
			}
			double gestureDistance = 0;
			final int size = mTouches.size();
			// Distance is measured between the records at the first and last index of the
			// SparseArray, which orders them by pointer id.
			if (size >= 2) {
				TouchHistory firstData = mTouches.valueAt(0);
				TouchHistory lastData = mTouches.valueAt(size - 1);
				double xPow = Math.pow(lastData.x - firstData.x, 2);
				double yPow = Math.pow(lastData.y - firstData.y, 2);
				gestureDistance = Math.sqrt(xPow + yPow);
			}
			// Zoom runs only while a baseline exists and a listener is set.
			if (mInitGestureDistance != 0 && mGestureChangedListener != null) {
				// zoom
				double distanceRate = (gestureDistance - mInitGestureDistance) / (4 * mInitGestureDistance);
				mOldZoomRate = mOldZoomRate + distanceRate;
				// The listener may adjust the rate, and its return value becomes the new running
				// rate.
				mOldZoomRate = mGestureChangedListener.onGestureChanged(mOldZoomRate);

			}
			break;
		}

		// Each extra finger recomputes the baseline from the first and last tracked pointers.
		case MotionEvent.ACTION_POINTER_DOWN: {
			final int idx = event.getActionIndex();
			final int pointId = event.getPointerId(idx);
			TouchHistory touch = TouchHistory.obtain(event.getX(idx), event.getY(idx), event.getPressure(idx));
			touch.label = "id: " + pointId;
			mTouches.put(pointId, touch);
			final int size = mTouches.size();
			if (size >= 2) {
				TouchHistory firstData = mTouches.valueAt(0);
				TouchHistory lastData = mTouches.valueAt(size - 1);
				double xPow = Math.pow(lastData.x - firstData.x, 2);
				double yPow = Math.pow(lastData.y - firstData.y, 2);
				mInitGestureDistance = Math.sqrt(xPow + yPow);
			} else {
				mInitGestureDistance = 0;
			}
			break;

		}

		// A lifted finger that is not the last recomputes the baseline from the remaining
		// pointers, or clears it when fewer than two are left.
		case MotionEvent.ACTION_POINTER_UP: {
			final int idx = event.getActionIndex();
			final int pointId = event.getPointerId(idx);
			TouchHistory data = mTouches.get(pointId);
			mTouches.remove(pointId);
			data.recycle();
			final int size = mTouches.size();
			if (size >= 2) {
				TouchHistory firstData = mTouches.valueAt(0);
				TouchHistory lastData = mTouches.valueAt(size - 1);
				double xPow = Math.pow(lastData.x - firstData.x, 2);
				double yPow = Math.pow(lastData.y - firstData.y, 2);
				mInitGestureDistance = Math.sqrt(xPow + yPow);
			} else {
				mInitGestureDistance = 0;
			}
			break;
		}
		default:
			break;
		}

		// Returning true for every event keeps the rest of each gesture coming to this view.
		return true;
	}

	/**
	 * Redraw the viewfinder.
	 */
	public void drawViewfinder() {
		// Schedules onDraw; invalidate must be called on the UI thread.
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
	}

	/**
	 * Converts sp to pixels, rounding to the nearest pixel: 16 sp at scaledDensity 1.3 gives 20.8
	 * + 0.5 = 21.3, which truncates to 21.
	 */
	private int sp2px(float fontScale, float spValue) {
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Per-pointer record with its current position and a ring of past positions, reused through a
	 * pool.
	 */
	static final class TouchHistory {
		public static final int HISTORY_COUNT = 20;
		private static final int MAX_POOL_SIZE = 10;
		/**
		 * The pool keeps at most 10 released records for reuse.
		 */
		private static final Pools.SimplePool<TouchHistory> sPool = new Pools.SimplePool<TouchHistory>(MAX_POOL_SIZE);
		public float x;
		public float y;
		public float pressure = 0;
		public String label = null;
		public int historyIndex = 0;
		public int historyCount = 0;
		/**
		 * Ring buffer of 20 preallocated points, so adding history allocates nothing.
		 */
		public PointF[] history = new PointF[HISTORY_COUNT];

		public TouchHistory() {
			for (int i = 0; i < HISTORY_COUNT; i++) {
				history[i] = new PointF();
			}
		}

		/**
		 * Reuses a pooled record when one is available and allocates otherwise; it sets only the
		 * position and pressure.
		 */
		public static TouchHistory obtain(float x, float y, float pressure) {
			TouchHistory data = sPool.acquire();
			if (data == null) {
				data = new TouchHistory();
			}
			data.setTouch(x, y, pressure);
			return data;
		}

		public void setTouch(float x, float y, float pressure) {
			this.x = x;
			this.y = y;
			this.pressure = pressure;
		}

		/**
		 * Resetting the ring counters before release makes a reused record start with empty
		 * history; the stored points are not cleared, but historyCount 0 marks them unused.
		 */
		public void recycle() {
			historyIndex = 0;
			historyCount = 0;
			sPool.release(this);
		}

		/**
		 * Writes at historyIndex, then advances it modulo 20 while historyCount stops at 20; after
		 * 25 adds, the index is 5 and the count is 20.
		 */
		public void addHistory(float x, float y) {
			PointF point = history[historyIndex];
			point.x = x;
			point.y = y;
			historyIndex = (historyIndex + 1) % history.length;
			if (historyCount < HISTORY_COUNT) {
				historyCount++;
			}
		}
	}

	/**
	 * Maps pointer id to its TouchHistory, starting with room for 10 pointers.
	 */
	private SparseArray<TouchHistory> mTouches = new SparseArray<TouchHistory>(10);

	public interface GestureChangedListener {

		/**
		 * Receives the proposed zoom rate and returns the rate the view should keep accumulating
		 * from.
		 */
		double onGestureChanged(double zoomRate);
	}

	public void drawNinepath(Canvas c, Bitmap bmp, Rect r1) {
		// Builds a NinePatch from the bitmap's own chunk and stretches it into the rectangle.
		NinePatch patch = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
		patch.draw(c, r1);
	}
}
