/*
 * On a boot broadcast, a background thread polls once per second, up to 15 times, for mounted
 * external storage. If storage is found it waits 30 more seconds, then sends the DEVICE_BOOT
 * broadcast through a handler and ends the pending result. If storage never mounts, the broadcast
 * is sent without the extra wait.
 */
package com.quadalix.iqhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

public class DeviceBootIntentReceiver extends BroadcastReceiver {
	public static final String DEVICE_BOOT = "com.quadalix.iqhelper.BOOT";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("2DoINFO", "Helper Boot Intent Received: " + intent.getAction());
		// The handler is bound to the thread running onReceive, so the final broadcast is posted
		// back to that thread.
		final Handler handler = new Handler();
		// goAsync keeps the broadcast alive after onReceive returns, until finish is called.
		final PendingResult result = goAsync();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				 
				int counts = 15;
				// The loop stops as soon as storage mounts, or once counts reaches 0 after 15
				// failed checks.
				while (! isStorageMounted() && counts  > 0) {
					Log.i("iPrayINFO", "...... no storage found, waiting");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignore) {
					}
					counts--;
				}
				Log.i("iPrayINFO", "Helper exhausted checks, found storage? " + isStorageMounted() + "  in Count: " + counts + "  Now waiting 30 seconds");
				if (isStorageMounted()) {
					counts = 30;
					while (counts > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ignore) {
						}
						counts--;
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.i("iPrayINFO", "Helper broadcasting Device Boot");
						context.sendBroadcast(new Intent(DEVICE_BOOT));
						result.finish();
					}
				});
			}
		});
		t.start();
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
