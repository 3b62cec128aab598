/*
 * Opens the main screen on a simulated WIFI network and, if asked, taps Start. It then lets time
 * pass while following each activity the app starts. Every screen that is left, and the last one,
 * is dumped as its visible texts and a PNG. Surface frames are pasted over the drawn window, since
 * drawing the view tree doesn't include them.
 */
package com.lansalio.app.netspeed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric as a phone would, on a WIFI network:
 * mvn test -Dtest=Launcher [-Dseconds=N] [-Dtap=true]. With tap it taps Start; each screen that
 * is left, and the last one, is printed and saved as target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Phone.wifi();
		Activity screen = Phone.start(NetWorkSpeedActivity.class, null);
		// Boolean.getBoolean reads the system property, so tapping is off unless -Dtap=true is
		// set.
		if (Boolean.getBoolean("tap")) {
			screen.findViewById(R.id.btnStart).performClick();
		}
		// The run length defaults to 5 s of wall time; each step lets 100 ms pass on the main
		// looper.
		long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
		while (System.currentTimeMillis() < end) {
			Phone.run(100);
			// The previous screen is dumped only when a new one starts, so each screen is captured
			// as it was when left.
			Activity next = Phone.startNext(screen);
			if (next != null) {
				show(screen);
				screen = next;
			}
		}
		show(screen);
	}

	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// Drawing the decor view leaves each SurfaceView's area empty; its frame is drawn on top
		// next.
		root.draw(canvas);
		for (SurfaceView view : Phone.surfaceViews(root, new java.util.ArrayList<SurfaceView>())) {
			Bitmap frame = Phone.Surface.frame(view);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// A surface that has never been drawn has no frame and is left as is.
			if (frame != null) {
				canvas.drawBitmap(frame, at[0], at[1], null);
				// A surface below the window shows under the views drawn after it.
				ViewGroup parent = (ViewGroup) view.getParent();
				for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount()
						&& !view.isZOrderedOnTop(); i++) {
					View above = parent.getChildAt(i);
					above.getLocationInWindow(at);
					canvas.save();
					canvas.translate(at[0], at[1]);
					above.draw(canvas);
					canvas.restore();
				}
			}
		}
		File file = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A non-empty TextView, buttons included, is printed without descending into it; hidden
		// subtrees are skipped entirely.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
