/*
 * Shadows SystemClock.sleep and chooses by the calling thread: the main looper's thread keeps the
 * paused clock's behaviour, and any other thread blocks in Thread.sleep.
 */
package com.ixletix.canbusanalyzer;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's paused clock makes SystemClock.sleep return at once, so the app's timer tasks
 * would flood the main looper. Off the main thread this sleep really sleeps, and returns early when
 * interrupted, so cancel(true) ends the loops; on the main thread the fake clock advances as before.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so the calling loop can see
			// it and stop.
			Thread.currentThread().interrupt();
		}
	}
}
