/*
 * Draws a live speed graph on a SurfaceView. surfaceCreated measures the surface, derives padding,
 * step sizes and the origin, and paints a scaled background. setNetWorkSpeed turns each reading
 * into a point one deltaX to the right of the previous one, and run, on its own thread, redraws
 * background and polyline every 50 ms until surfaceDestroyed clears mLoop. Readings need
 * originPointF, so they must arrive after surfaceCreated.
 */
package com.lansalio.app.netspeed.line;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class NetWorkDetector extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * deltaX = canvasWidth * 0.093749; deltaY = canvasHeight * 0.0605;
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Horizontal step per reading and height of one scale band, both truncated to whole pixels.
	 */
	private float deltaX;
	private float deltaY;

	private int PADDING_LEFT;
	private int PADDING_BOTTOM;

	private SurfaceHolder mSurfaceHolder;

	private Canvas mCanvas;

	private Bitmap mBitMap;

	private Paint mPaint;

	/**
	 * Readings in arrival order; a point's index fixes its x position.
	 */
	public List<PointF> mPoints;

	public boolean mLoop = true;

	private float curNetWorkSpeed;

	private PointF originPointF;

	public NetWorkDetector(Context context, Bitmap bitmap) {
		super(context);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		mBitMap = bitmap;
		mPaint = new Paint();
		mPoints = new ArrayList<PointF>();
	}

	/**
	 * Only the (Context, Bitmap) constructor registers the callback and creates the paint, bitmap
	 * and point list.
	 */
	public NetWorkDetector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetWorkDetector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNetWorkSpeed(float netWorkSpeed) {
		this.curNetWorkSpeed = netWorkSpeed;

		float x = getXCoordinates();
		float y = netWorkSpeedToYCoordinates();

		PointF f = new PointF(x, y);

		mPoints.add(f);
	}

	private float netWorkSpeedToYCoordinates() {
		// Piecewise scale: 0–256 spans two bands linearly, 256–512 the third, 512–1024 the fourth,
		// and anything above 1024 is capped at four bands. Example: deltaY 29 and speed 384 give 2
		// + 128/256 = 2.5 bands, so y = origin.y − 72.5.
		float mToPointY = originPointF.y - deltaY * 4;

		if (curNetWorkSpeed <= 256) {
			mToPointY = originPointF.y - deltaY * curNetWorkSpeed / 128;
		} else if (256 < curNetWorkSpeed && curNetWorkSpeed <= 512) {
			mToPointY = originPointF.y - deltaY * (2 + (curNetWorkSpeed - 256) / 256);
		} else if (512 < curNetWorkSpeed && curNetWorkSpeed <= 1024) {
			mToPointY = originPointF.y - deltaY * (3 + (curNetWorkSpeed - 512) / 512);
		}

		return mToPointY;
	}

	private float getXCoordinates() {
		// Size is read before the new point is added, so the first reading sits at origin.x; with
		// deltaX 74 the third reading lands at origin.x + 148.
		float mScrollX = originPointF.x + mPoints.size() * deltaX;
		return mScrollX;
	}

	public PointF getOriginCoordinates() {
		// Includes scroll offsets; the origin is the bottom-left corner inside the padding.
		int originX = getScrollX() + PADDING_LEFT;
		int originY = getScrollY() + canvasHeight - PADDING_BOTTOM;
		originPointF = new PointF(originX, originY);
		return originPointF;
	}

	private void calculateDetlaX() {
		// For width 800: 800 × 0.093749 = 74.99, truncated to 74; width 768 instead gives 768 ×
		// 0.083149 = 63.86, truncated to 63.
		deltaX = (int) (canvasWidth * 0.093749);
		
		
		if(canvasWidth==768){
			deltaX = (int) (canvasWidth * 0.083149);
		}
	}

	private void calculateDetlaY() {
		// For height 480: 480 × 0.0605 = 29.04, truncated to 29.
		deltaY = (int) (canvasHeight * 0.0605);
	}

	private void doDraw(Canvas canvas) {
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// The background is repainted on every frame, which erases the previous frame's lines.
		canvas.drawBitmap(mBitMap, 0.0f, 0.0f, null);
		canvas.drawColor(Color.TRANSPARENT);

		int size = mPoints.size();
		// Only 1 to 10 points are drawn; from the eleventh reading on, frames show just the
		// background.
		if (size > 0 && size <= 10) {
			for (int i = 0; i < size; i++) {
				if (i == 0) {
					mPaint.setColor(Color.YELLOW);
					mPaint.setStrokeWidth(3);
					canvas.drawPoint(mPoints.get(i).x, mPoints.get(i).y, mPaint);
				} else {

					// Each later point gets a thin green segment from its predecessor, then a
					// thick yellow dot drawn over the line end.
					mPaint.setColor(Color.GREEN);
					mPaint.setStrokeWidth(1);

					canvas.drawLine(mPoints.get(i - 1).x, mPoints.get(i - 1).y, mPoints.get(i).x,
							mPoints.get(i).y, mPaint);

					mPaint.setColor(Color.YELLOW);
					mPaint.setStrokeWidth(3);
					canvas.drawPoint(mPoints.get(i).x, mPoints.get(i).y, mPaint);
				}
			}
		}
	}

	@Override
	public void run() {
		while (mLoop) {
			try {
				// Sleep
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			synchronized (mSurfaceHolder) {
				try {
					mCanvas = mSurfaceHolder.lockCanvas();
					// lockCanvas can return null while the surface is unavailable, so drawing and
					// unlocking happen only when a canvas was obtained.
					if (mCanvas != null) {
						doDraw(mCanvas);
					}
				} catch (Exception e) {
				} finally {
					if (mCanvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(mCanvas);
					}
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		canvasWidth = holder.getSurfaceFrame().width();
		canvasHeight = holder.getSurfaceFrame().height();

		// not auto fit, may need adjust again
		if (canvasWidth == 800 || canvasWidth == 720) {// 720P, 480*800
			// Padding ratios are picked by exact width; for example, 720 × 0.08112 = 58.4,
			// truncated to 58.
			PADDING_LEFT = (int) (canvasWidth * 0.08112);
		} else if (canvasWidth == 600) {// 1024X600
			PADDING_LEFT = (int) (canvasWidth * 0.07812);
		} else if (canvasWidth== 768){
			PADDING_LEFT = (int) (canvasWidth * 0.12712);
		}else{
			PADDING_LEFT = (int) (canvasWidth * 0.08512);
			
		}
		
		

		// For height 480: 480 × 0.1273 = 61.1, truncated to 61.
		PADDING_BOTTOM = (int) (canvasHeight * 0.1273);
		
		
		calculateDetlaX();
		calculateDetlaY();
		// Sets originPointF, which setNetWorkSpeed depends on.
		getOriginCoordinates();

		// background
		mBitMap = Bitmap.createScaledBitmap(mBitMap, canvasWidth, canvasHeight, false);

		mCanvas = mSurfaceHolder.lockCanvas();
		if (mCanvas != null) {
			mCanvas.drawBitmap(mBitMap, 0.0f, 0.0f, null);
			mSurfaceHolder.unlockCanvasAndPost(mCanvas);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("", "");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// run finishes its current iteration and then exits.
		mLoop = false;
	}
}
