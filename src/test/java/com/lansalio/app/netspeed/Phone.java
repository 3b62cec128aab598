package com.lansalio.app.netspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric, the host, leaves out: the network it reports, the surfaces it
 * gives each SurfaceView, time passing on the main looper and activities started from intents.
 * Shared by the launcher and the tests.
 */
public class Phone {

	/** A phone's screen: 480x800 px at 240 dpi. */
	public static final String SCREEN = "w320dp-h533dp-hdpi";

	/** Reports a connected network with its type names, as a phone does; a null typeName is offline. */
	public static NetworkInfo network(int type, String typeName, String subtypeName) {
		NetworkInfo info = null;
		if (typeName != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", typeName);
			ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		return info;
	}

	public static NetworkInfo wifi() {
		return network(ConnectivityManager.TYPE_WIFI, "WIFI", "");
	}

	/** Lets real time pass while the main looper runs what falls due, in steps of 50 ms. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		createSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	/** Starts the activity that {@code from} asked for, as the phone does; null when none. */
	@SuppressWarnings("unchecked")
	public static Activity startNext(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Creates the surface of each SurfaceView under root, at its laid-out size. */
	public static void createSurfaces(View root) {
		for (SurfaceView view : surfaceViews(root, new ArrayList<SurfaceView>())) {
			SurfaceHolder holder = view.getHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
					((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
	}

	static ArrayList<SurfaceView> surfaceViews(View view, ArrayList<SurfaceView> found) {
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaceViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** The surface of a SurfaceView: its frame is the view's size and lockCanvas draws on a bitmap. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@RealObject
		SurfaceView view;

		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/** The last frame posted, or null before the surface is drawn. */
		public static Bitmap frame(SurfaceView view) {
			return ((Holder) view.getHolder()).bitmap;
		}

		class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
			Bitmap bitmap;

			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, view.getWidth(), view.getHeight());
			}

			@Override
			public synchronized Canvas lockCanvas() {
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
							Bitmap.Config.ARGB_8888);
				}
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		}
	}
}
