/*
 * Checks the trial period through the trial start time kept in shared preferences. The first
 * launch stores that start and the main activity shows the days left from it; a start moved back
 * changes the count without being overwritten. A start 14 days back makes the splash stop at a
 * dialog and start no other activity.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telderen.master.utilities.Globals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrialTest extends AppTestCase {

	SharedPreferences prefs() {
		return app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE);
	}

	/**
	 * Fails unless the days-left banner is visible, then returns its text.
	 */
	static String daysLeft(MainActivity main) {
		assertEquals(View.VISIBLE, main.findViewById(R.id.trialDaysLeft).getVisibility());
		return ((TextView) main.findViewById(R.id.daysleftForTrial)).getText().toString();
	}

	@Test
	public void theTrialKeepsItsFirstDayAndShowsTheDaysLeft() throws Exception {
		long before = System.currentTimeMillis();
		MainActivity main = launch();
		long first = prefs().getLong(Globals.preference_trialDay, 0);
		// The stored start must fall between the times just before and just after the first
		// launch.
		assertTrue(first >= before && first <= System.currentTimeMillis());
		assertEquals("13 days left!", daysLeft(main));
		// The logo's bitmap is expected to be 200 pixels wide.
		assertEquals(200, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth());

		// The extra half day puts the start well inside the tenth day rather than on a day
		// boundary, so the count can't tip over while the test runs.
		long tenDaysBack = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(10 * 24 + 12);
		prefs().edit().putLong(Globals.preference_trialDay, tenDaysBack).commit();
		// Here the start is 10.5 days back, and the banner reads 3 days left, where a start made
		// just now read 13.
		assertEquals("3 days left!", daysLeft(launch()));
		// A later launch must keep an existing start rather than reset it to now.
		assertEquals(tenDaysBack, prefs().getLong(Globals.preference_trialDay, 0));
	}

	@Test
	public void anEndedTrialStopsAtTheSplash() throws Exception {
		prefs().edit().putLong(Globals.preference_trialDay, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14)).commit();
		// The splash is built from the app's launcher intent, so it starts as it does from the
		// home screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, your trial period has ended.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(dialog.isShowing());
		// The splash stays open behind the dialog and no next activity is started, so the app goes
		// no further than the splash.
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
