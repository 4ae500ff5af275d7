/*
 * Android's part in starting the app, with Robolectric as the host: it builds the launcher
 * activity through create, start and resume, runs the service that the app starts and answers its
 * bindService, and idles the main looper while background work runs and the clock runs on.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obritra.FMDownloaderService;
import com.obritra.OriginNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final FMDownloaderService downloaderService = Robolectric.setupService(FMDownloaderService.class);
	public final OriginNativeActivity activity;

	// the clock runs on while the app works, as on a device
	private static Thread clock;

	public Host() {
		if (clock == null) {
			clock = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return;
					}
					ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				}
			});
			clock.setDaemon(true);
			clock.start();
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FMDownloaderService.class),
				downloaderService.onBind(null));
		activity = Robolectric.buildActivity(OriginNativeActivity.class).create().start().resume().get();
	}

	// runs what the main looper holds, and the services that the app started meanwhile
	public void idle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (runStartedServices());
	}

	// runs the main looper a task at a time until the condition holds, while background threads
	// work; false after timeoutMillis
	public boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else if (!runStartedServices()) {
				Thread.sleep(1);
			}
		}
		return true;
	}

	private boolean runStartedServices() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		downloaderService.onStartCommand(intent, 0, 1);
		return true;
	}
}
