package com.lanvirel.stanley;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvirel.stanley.model.DataController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh DataController and waiting for the app's background work.
 */
final class Screens {

	private Screens() {
	}

	static void freshDataController() throws Exception {
		Field instance = DataController.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
