/*
 * A SurfaceView that registers itself as its own holder callback, keeps the coordinates, paint and
 * bitmap it is given, and fills its surface with red once the surface is created; size changes and
 * destruction are ignored.
 */
package com.lansalio.app.netspeed.line;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FinishDetector extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Obtained during field initialisation, before the constructor body runs, so addCallback below
	 * already has a holder.
	 */
	SurfaceHolder surfaceHolder = getHolder();
	Paint paint;
	Bitmap bitmap;
	int xCoordinate;
	int yCoordinate;

	public FinishDetector(Context context, int xCoordinate, int yCoordinate, Paint paint,
			Bitmap bitmap) {
		super(context);

		surfaceHolder.addCallback(this);
		this.xCoordinate = xCoordinate;
		this.yCoordinate = yCoordinate;

		this.bitmap = bitmap;
		this.paint = paint;

	}

	/**
	 * draw the background of the surfaceview the background color is red
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Canvas canvas = this.surfaceHolder.lockCanvas();
		
		canvas.drawColor(Color.RED);
		
		surfaceHolder.unlockCanvasAndPost(canvas);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
