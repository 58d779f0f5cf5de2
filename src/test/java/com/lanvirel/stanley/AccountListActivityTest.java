/*
 * Checks that the account list's menu starts the settings screen and the add-account screen. Each
 * menu click is followed by reading the next started intent, so the two click-and-read pairs must
 * stay in this order.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

	@Before
	public void setUp() throws Exception {
		// Each test begins from a freshly reset data controller, so no stored account changes what
		// the list shows.
		Screens.freshDataController();
	}

	@Test
	public void launcherMenuOpensSettingsAndAddAccount() {
		AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.add_account);
		// Reading the next started activity consumes that intent, so this read sees only the
		// add-account start and not the settings one.
		Intent addAccount = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddAccountActivity.class.getName(), addAccount.getComponent().getClassName());
	}
}
