/*
 * Checks that SettingsActivity writes checkbox changes to SharedPrefs and that a new instance
 * shows the stored values again.
 */
package com.lanvirel.stanley;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lanvirel.stanley.storage.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void changedSettingsAreStoredAndShownAgain() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// In fresh preferences, RTSP starts off.
		assertFalse(((CheckBox) settings.findViewById(R.id.use_rtsp)).isChecked());

		((CheckBox) settings.findViewById(R.id.use_rtsp)).performClick();
		((CheckBox) settings.findViewById(R.id.file_size_warning)).performClick();
		settings.finish();

		// The stored values are read back through a new SharedPrefs on the same context.
		SharedPrefs prefs = new SharedPrefs(settings);
		assertTrue(prefs.isRtsp());
		assertTrue(prefs.isFileSizeWarning());
		// The PTZ direction box was not clicked, so it must stay false both in storage and on the
		// new screen.
		assertFalse(prefs.isPtzMoveDirectionEqualsSwipeDirection());
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.use_rtsp)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.file_size_warning)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.ptz_direction)).isChecked());
	}
}
