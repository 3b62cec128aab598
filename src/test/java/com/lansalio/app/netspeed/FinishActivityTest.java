/*
 * Drives FinishActivity under Robolectric with result intents shaped like the ones the speed test
 * sends. It checks the shown speeds, the vehicle comparison and bandwidth texts, the progress
 * animation, the back and retest buttons, and the history list. The list is backed by the
 * history_data table, which the helpers fill and read directly. Every test starts with an empty
 * table, as the row counts show, and the list holds the newest result first.
 */
package com.lansalio.app.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansalio.app.netspeed.db.HistoryOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class FinishActivityTest {

	/**
	 * Width 480 matches the pixel width of Phone.SCREEN. netWorktype and netWorkName only matter
	 * for mobile results.
	 */
	static Intent result(float avg, float max, String netType, int netWorktype, String netWorkName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class);
		intent.putExtra("width", 480);
		intent.putExtra("avgSpeed", avg);
		intent.putExtra("maxSpeed", max);
		intent.putExtra("netWorktype", netWorktype);
		intent.putExtra("netWorkName", netWorkName);
		// The cast picks putExtra's CharSequence overload rather than its String one.
		intent.putExtra("netType", (CharSequence) netType);
		return intent;
	}

	static FinishActivity open(float avg, float max) {
		// Type -1 and a null operator stand for a WIFI result with no mobile network.
		return Phone.start(FinishActivity.class, result(avg, max, "WIFI", -1, null));
	}

	static String text(FinishActivity screen, int id) {
		return MainScreenTest.text(screen, id);
	}

	static SQLiteDatabase history() {
		// The file name and version must match what the activity reads and writes. A higher
		// version would run onUpgrade, which drops every stored row.
		return new HistoryOpenHelper(RuntimeEnvironment.getApplication(), "history.db", null, 2)
				.getWritableDatabase();
	}

	/** Stores earlier results, all dated 2026-01-02 03:04:05. */
	static void store(String... speeds) {
		// Rows go in directly, as the activity would have saved them, so their _id order makes the
		// last speed given the newest.
		SQLiteDatabase db = history();
		for (String speed : speeds) {
			ContentValues row = new ContentValues();
			row.put("avgSpeed", speed);
			row.put("date", "2026-01-02 03-04-05");
			db.insert("history_data", null, row);
		}
		db.close();
	}

	/** Lets the vehicle animation run until retest is enabled. */
	static void animate(FinishActivity screen) {
		View retest = screen.findViewById(R.id.finish_retestBtnId);
		// Gives the animation at most 200 × 50 ms = 10 s of main-looper time before failing.
		for (int i = 0; i < 200 && !retest.isEnabled(); i++) {
			Phone.run(50);
		}
		assertTrue(retest.isEnabled());
	}

	static Map<?, ?> row(FinishActivity screen, int position) {
		// Each list item is a map keyed by column, such as avgSpeed, date1, date2 and tool.
		return (Map<?, ?>) ((ListView) screen.findViewById(R.id.finish_listId)).getAdapter().getItem(position);
	}

	static int rows(FinishActivity screen) {
		return ((ListView) screen.findViewById(R.id.finish_listId)).getAdapter().getCount();
	}

	static String span(TextView view, int which) {
		Spanned text = (Spanned) view.getText();
		// Picks the which-th colored span, so 0 is the vehicle and 1 the percentage in mobile
		// results.
		Object span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[which];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void showsTheResultsForWifiAndMobileAndKeepsTheHistory() {
		FinishActivity wifi = open(150.5f, 200f);
		// The current-speed field shows the peak, not the average.
		assertEquals("200.00KB/s", text(wifi, R.id.txt_currspeed));
		assertEquals("150.50KB/s", text(wifi, R.id.txt_avgspeed));
		assertEquals("WIFI", text(wifi, R.id.txt_conntype));
		TextView band = (TextView) wifi.findViewById(R.id.finish_bandTxtId);
		assertEquals(wifi.getString(R.string.like_wifi, wifi.getString(R.string.car)), band.getText().toString());
		assertEquals(wifi.getString(R.string.car), span(band, 0));
		// The theoretical-speed row is hidden for WIFI and shown for mobile.
		assertEquals(View.GONE, wifi.findViewById(R.id.finish_speedTvId_linear).getVisibility());
		assertEquals(wifi.getString(R.string.speed_result_real, "200.00", "1~2M"),
				text(wifi, R.id.finish_bandwidthTvId));
		assertEquals(1, rows(wifi));
		assertEquals("150.50", row(wifi, 0).get("avgSpeed"));
		// Retest, and back as checked next, stay inactive until the bar animation finishes.
		assertFalse(wifi.findViewById(R.id.finish_retestBtnId).isEnabled());
		wifi.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(wifi.isFinishing());
		animate(wifi);
		ProgressBar bar = (ProgressBar) wifi.findViewById(R.id.finish_barId);
		// For a 200 KB/s peak barSpeed is 91, so the bar ends at 86 to 90.
		assertTrue(bar.getProgress() < wifi.barSpeed && bar.getProgress() >= wifi.barSpeed - 5);
		assertEquals(0, bar.getSecondaryProgress());
		wifi.findViewById(R.id.finish_retestBtnId).performClick();
		assertTrue(wifi.isFinishing());

		FinishActivity mobile = Phone.start(FinishActivity.class,
				result(30f, 40f, "MOBILE/HSPA", TelephonyManager.NETWORK_TYPE_GSM, "中国联通"));
		assertEquals(mobile.getString(R.string.speed_result_theory, "中国联通2G", "1.8KB/s"),
				text(mobile, R.id.finish_speedTvId));
		assertEquals(mobile.getString(R.string.speed_result_mobile_real, "40.00", "2G"),
				text(mobile, R.id.finish_bandwidthTvId));
		band = (TextView) mobile.findViewById(R.id.finish_bandTxtId);
		// 40 * 100 / 1.8 gives the 2222.22%, and the generation text 2G follows from
		// getNetWorkLike(40) with 40 ≤ 59.2.
		assertEquals(mobile.getString(R.string.like, mobile.getString(R.string.battery_ca), "2222.22%"),
				band.getText().toString());
		assertEquals(mobile.getString(R.string.battery_ca), span(band, 0));
		assertEquals("2222.22%", span(band, 1));
		assertEquals(View.VISIBLE, mobile.findViewById(R.id.finish_speedTvId_linear).getVisibility());
		assertEquals(2, rows(mobile));
		assertEquals("30.00", row(mobile, 0).get("avgSpeed"));
		// Newest first: the mobile result's row now sits above the WIFI one.
		assertEquals("150.50", row(mobile, 1).get("avgSpeed"));
		animate(mobile);
		assertEquals(1, ((ProgressBar) mobile.findViewById(R.id.finish_barId)).getSecondaryProgress());
		mobile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mobile.isFinishing());

		SQLiteDatabase db = history();
		// The table keeps insertion order in _id, the reverse of the list's order.
		android.database.Cursor cursor = db.rawQuery("SELECT _id, avgSpeed FROM history_data ORDER BY _id", null);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(0));
		assertEquals("150.50", cursor.getString(1));
		cursor.moveToNext();
		assertEquals(2, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void historyReadsTheSavedSpeedUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The saved speed must still read with a point under a comma locale.
			assertEquals("5.50", row(open(5.5f, 10f), 0).get("avgSpeed"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void returningAfterASpeedBelowOneBarRedrawsWithoutCrashing() {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Crashes on other threads, such as drawing ones, reach the default handler; collecting
		// them lets the test fail on them instead of losing them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ActivityController<FinishActivity> controller = Robolectric.buildActivity(FinishActivity.class,
					result(0.5f, 1f, "WIFI", -1, null)).setup();
			// Built through its own controller rather than Phone.start, so the surfaces must be
			// created here.
			Phone.createSurfaces(controller.get().getWindow().getDecorView());
			animate(controller.get());
			// A 1 KB/s peak rounds to a zero-length bar, the edge case that the restart below
			// redraws.
			assertEquals(0, controller.get().barSpeed);
			controller.pause().stop().restart().start().resume();
			Phone.run(500);
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void deleteAsksThenClearsListAndTable() {
		FinishActivity screen = open(10f, 20f);
		screen.findViewById(R.id.finish_deleteBtnId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.delete_title), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.delete_mg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the dialog's dismissal run on the main looper before the checks.
		Phone.run(50);
		assertFalse(dialog.isShowing());
		assertEquals(1, rows(screen));
		// Cancel keeps both the list row and the stored row.
		assertEquals(1, historyCount());

		screen.findViewById(R.id.finish_deleteBtnId).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(50);
		assertEquals(0, rows(screen));
		assertEquals(0, historyCount());
	}

	/**
	 * Opens and closes its own connection, so counts always reflect committed rows.
	 */
	static int historyCount() {
		SQLiteDatabase db = history();
		android.database.Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM history_data", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	@Test
	public void speedBandsPickBarVehicleAndBandwidth() {
		// The average stays 1 while the peak varies. Each index lines up across the four arrays,
		// and both 768 and 1100 map to plane.
		float[] speeds = { 10, 40, 100, 200, 384, 768, 1100, 2000 };
		int[] bars = { 7, 22, 61, 91, 115, 155, 167, 195 };
		int[] vehicles = { R.string.bike, R.string.battery_ca, R.string.motorcycle, R.string.car,
				R.string.train, R.string.plane, R.string.plane, R.string.light };
		// null marks the fastest band, whose text is a string resource instead of a literal.
		String[] bandwidths = { "Dial-up", "256K~512K", "512K~1M", "1~2M", "3~4M", "6~7M", "8~10M", null };
		for (int i = 0; i < speeds.length; i++) {
			FinishActivity screen = open(1f, speeds[i]);
			assertEquals(bars[i], screen.barSpeed);
			String vehicle = screen.getString(vehicles[i]);
			assertEquals(vehicle, span((TextView) screen.findViewById(R.id.finish_bandTxtId), 0));
			String bandwidth = bandwidths[i] == null ? screen.getString(R.string.leased_line) : bandwidths[i];
			// The expected peak is formatted with the default locale, the same way the screen
			// formats it.
			assertEquals(screen.getString(R.string.speed_result_real, String.format("%.2f", speeds[i]), bandwidth),
					text(screen, R.id.finish_bandwidthTvId));
		}
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp-mdpi")
	public void historyRowsShowDateTimeSpeedAndIcon() {
		store("5.5", "7", "300.125");
		FinishActivity screen = open(1f, 2f);
		// The three stored rows plus the new result make four rows.
		assertEquals(4, rows(screen));
		// Expected texts and icon shapes for rows 1 to 3, which hold the stored speeds newest
		// first.
		String[] shown = { "300.125", "0.00", "5.50" };
		float[] iconRatios = { 48 / 20f, 16 / 20f, 16 / 20f };
		for (int i = 0; i < 3; i++) {
			Map<?, ?> row = row(screen, i + 1);
			assertEquals("2026年01月02日", row.get("date1"));
			assertEquals("03:04:05", row.get("date2"));
			assertEquals(shown[i], row.get("avgSpeed"));
			Bitmap icon = (Bitmap) row.get("tool");
			// The icon is checked by its width-to-height ratio so that its pixel size doesn't
			// matter.
			assertEquals(iconRatios[i], icon.getWidth() / (float) icon.getHeight(), 0.1);
		}
		ListView list = (ListView) screen.findViewById(R.id.finish_listId);
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(32f, ((TextView) item.findViewById(R.id.hisSpeed1Id)).getTextSize(), 0.01);
		assertEquals(20f, ((TextView) item.findViewById(R.id.hisDate1Id)).getTextSize(), 0.01);
	}

	@Test
	public void historyKeepsTheNewestFiftyPastAHundred() {
		String[] speeds = new String[100];
		for (int i = 0; i < speeds.length; i++) {
			speeds[i] = i + ".00";
		}
		store(speeds);
		// 100 stored rows plus this result make 101.
		FinishActivity screen = open(123.45f, 200f);
		assertEquals(50, rows(screen));
		assertEquals("123.45", row(screen, 0).get("avgSpeed"));
		// Row 0 is the new result and rows 1 to 49 count down from 99.00, so row 49 holds 51.00.
		assertEquals("51.00", row(screen, 49).get("avgSpeed"));
	}
}
