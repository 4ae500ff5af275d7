/*
 * Starts the app as Android starts it (see Host) and prints what the screen shows and each call
 * that the engine stand-in receives, until the engine starts or the app asks to try again, then the
 * files in the engine's resource folder.
 * -Dobb.dir=DIR first copies the expansion files (*.obb) found in DIR into the app's obb folder, as
 * Google Play would have delivered them.
 */
package host;

import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.vending.expansion.downloader.Helpers;
import com.obritra.OriginNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	private String shown = null;
	private int toasts = 0;
	private int engineCalls = 0;

	@Test
	public void launch() throws Exception {
		String obbDir = System.getProperty("obb.dir");
		if (obbDir != null && !obbDir.isEmpty()) {
			for (File obb : new File(obbDir).listFiles()) {
				if (obb.getName().endsWith(".obb")) {
					File target = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), obb.getName()));
					target.getParentFile().mkdirs();
					System.out.println("delivered: " + obb.getName());
					Files.copy(obb.toPath(), target.toPath());
				}
			}
		}
		Host host = new Host();
		host.idleUntil(() -> print() || OriginNativeActivity.obbTryAgainDialog.isShowing(), 600000);
		// the files the engine finds in its resource folder
		String[] resources = new File(OriginNativeActivity.getResourceDir()).list();
		Arrays.sort(resources);
		System.out.println("resources: " + String.join(", ", resources));
	}

	// prints what is new on the screen and at the engine; true once the engine has started
	private boolean print() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			String message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			if (!message.equals(shown)) {
				System.out.println("screen: " + message.trim().replace("\n", " | "));
			}
			shown = message;
		}
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (; engineCalls < ShadowOriginJNIFunctions.calls.size(); engineCalls++) {
			System.out.println("engine: " + ShadowOriginJNIFunctions.calls.get(engineCalls));
		}
		return ShadowOriginJNIFunctions.calls.contains("originStart()");
	}
}
