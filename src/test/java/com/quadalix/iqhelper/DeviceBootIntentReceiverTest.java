/*
 * Robolectric tests check that a BOOT_COMPLETED broadcast leads to a DEVICE_BOOT broadcast, with a
 * delay that depends on the external storage state. Both tests rely on a helper that sends the
 * intent and then polls every 100 ms, running main-looper work, until DEVICE_BOOT appears or 60 s
 * pass.
 */
package com.quadalix.iqhelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceBootIntentReceiverTest {

	@Test
	public void broadcastsBootAfterFifteenSecondsWithoutStorage() throws Exception {
		long took = bootAndAwaitBroadcast();
		// A timeout returns -1, which fails the lower bound.
		assertTrue("took " + took, took >= 15000 && took < 30000);
		BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
		// Confirms the receiver went async and that its pending result has finished.
		assertTrue(shadowOf(receiver).wentAsync() && shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
	}

	@Test
	public void waitsThirtySecondsMoreWhenStorageIsMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long took = bootAndAwaitBroadcast();
		assertTrue("took " + took, took >= 30000);
	}

	/** Boots the helper as Android does; returns the milliseconds until DEVICE_BOOT, or -1 after 60 s. */
	private static long bootAndAwaitBroadcast() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long start = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		while (System.currentTimeMillis() - start < 60000) {
			Thread.sleep(100);
			// Runs work queued on the main looper, which this test thread otherwise never
			// executes.
			shadowOf(Looper.getMainLooper()).idle();
			// Every sent intent is rescanned each pass, including the initial BOOT_COMPLETED.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (DeviceBootIntentReceiver.DEVICE_BOOT.equals(sent.getAction())) {
					return System.currentTimeMillis() - start;
				}
			}
		}
		return -1;
	}
}
