/*
 * Robolectric test of the interstitial lifecycle. Launching the dashboard stores the consent and
 * loads an ad. One show consumes that ad, and a further show fails until loadInterstitial runs
 * again.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
	@Before
	public void refreshAds() {
		// Runs before every test, so each test starts from whatever ad state AdHelper.refresh
		// leaves behind rather than from an earlier test's ad.
		AdHelper.refresh();
	}

	@Test
	public void appLovinInterstitialLoadsAtStartShowsOnceThenMustLoadAgain() {
		// The app's start initialises the SDK, stores the consent and, once shown, loads an interstitial.
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		// Drains the main looper so that work posted during the dashboard's start has run before
		// the preference is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(dashboard).contains("applovin_consent"));
		assertTrue(AdHelper.showInterstitial(dashboard));
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ad.dismiss();
		// Lets the work posted by the dismissal run before the next show is attempted.
		shadowOf(Looper.getMainLooper()).idle();
		// The ad shown above has been used up, so a second show without a new load returns false.
		assertFalse(AdHelper.showInterstitial(dashboard));
		assertTrue(AdHelper.loadInterstitial(dashboard));
		assertTrue(AdHelper.showInterstitial(dashboard));
	}
}
