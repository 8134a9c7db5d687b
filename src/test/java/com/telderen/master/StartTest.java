/*
 * Checks start-up from outside: the launched main activity, the menu loaded from the server seed,
 * the social links, and the splash screen when the server is unreachable.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.utilities.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase {

	@Test
	public void appStartsOnTheHomeScreenWithTheSeedsMenu() {
		MainActivity main = launch();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("home_frag") instanceof HomeScreenFragment);
		// The seed's menu is expected to be in the globals by the time the first screen shows:
		// three categories, with "Mains" first and holding five items.
		assertEquals("Mains", Globals.categories.get(0).name);
		assertEquals(3, Globals.categories.size());
		assertEquals(5, Globals.categories.get(0).items.size());
		// The four feature flags from the seed must all be on; if any one is off, the home screen
		// would be checked with parts of it hidden.
		assertTrue(Globals.feedbackON && Globals.LoyailyPoints && Globals.promotions && Globals.ngoON);
		assertTrue(texts(main.findViewById(R.id.content_frame)).contains("Start ordering"));
	}

	@Test
	public void socialIconsOpenTheirLinks() {
		MainActivity main = launch();
		tap(main.findViewById(R.id.facebook_social_media_link));
		// Each tap should start exactly one view intent, read here in start order, so the Twitter
		// check below sees only the second tap's intent.
		Intent fb = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals(main.getString(R.string.fb_social_media_link), fb.getDataString());
		tap(main.findViewById(R.id.twitter_social_media_link));
		assertEquals(main.getString(R.string.tw_social_media_link), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void splashSaysSoWhenTheServerIsDown() {
		// The server is stopped before the splash is built, so its data download fails and the
		// error dialog appears instead of the main activity.
		server.stop();
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Faild to download data, please check your network connection!", shadowOf(dialog).getMessage());
		// A null next started activity shows the splash stayed put rather than going on to the
		// main activity with no data.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
