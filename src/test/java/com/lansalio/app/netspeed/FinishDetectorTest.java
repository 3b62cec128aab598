/*
 * Checks that a FinishDetector placed as an activity's content paints its whole surface red once
 * Phone gives it a surface.
 */
package com.lansalio.app.netspeed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.lansalio.app.netspeed.line.FinishDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishDetectorTest {

	@Test
	public void fillsItsSurfaceRedOnceCreated() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FinishDetector detector = new FinishDetector(activity, 0, 0, new Paint(), null);
		activity.setContentView(detector);
		// Layout must run first; the test surface's bitmap takes the view's size, which is zero
		// before layout.
		Phone.run(50);
		Phone.createSurfaces(detector);
		Bitmap frame = Phone.Surface.frame(detector);
		// Checking opposite corners shows the fill covers the full frame.
		assertEquals(Color.RED, frame.getPixel(0, 0));
		assertEquals(Color.RED, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
	}
}
