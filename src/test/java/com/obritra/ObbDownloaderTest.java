/*
 * Checks the expansion-file path of OriginNativeActivity and its ObbDownloader. Files placed where
 * the downloader library saves them are checked against their AppVars sizes and CRCs and marked
 * verified. They are then unpacked into the resource folder following filelist.txt, and the engine
 * is started. Missing or bad files end in the try-again dialog instead. run starts a fresh Host
 * and idles until originStart is called or the try-again dialog shows, collecting every message
 * shown along the way in shown.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.obritra.game.AppVars;
import com.obritra.spacerunner.BuildConfig;

import host.Host;
import host.ShadowOriginJNIFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
	/**
	 * Names in the form the downloader library uses: kind, version, package, then ".obb".
	 */
	private static final String MAIN = "main." + AppVars.mainObbVersion_dxt + ".com.obritra.spacerunner.obb";
	private static final String PATCH = "patch." + AppVars.patchObbVersion_dxt + ".com.obritra.spacerunner.obb";
	/**
	 * A fixed modification time. It is part of the marker names (file name + MODIFIED +
	 * ".verified" or ".log"), so every written file is re-stamped with it.
	 */
	private static final long MODIFIED = 1700000000000L;

	private final List<String> engine = ShadowOriginJNIFunctions.calls;
	private final Set<String> shown = new HashSet<String>();
	private Host host;

	// an expansion file as Google Play delivers it: a zip of the entries (name, text, ...) and a
	// stored padding entry, exactly size bytes long
	private void deliver(String name, long size, String... entries) throws IOException {
		File file = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), name));
		file.getParentFile().mkdirs();
		// The inner call writes the zip with no padding to measure its overhead. The outer call
		// writes it again with size minus that overhead as padding. A stored entry's headers keep
		// the same width, so the file lands on exactly size bytes.
		zip(file, size - zip(file, 0, entries), entries);
		file.setLastModified(MODIFIED);
	}

	private static long zip(File file, long padding, String... entries) throws IOException {
		// Zeros are fed in 1 MiB chunks, so large padding needs no large buffer.
		byte[] zeros = new byte[1 << 20];
		CRC32 crc = new CRC32();
		for (long n = padding; n > 0; n -= zeros.length) {
			crc.update(zeros, 0, (int) Math.min(n, zeros.length));
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
			ZipEntry pad = new ZipEntry("pad.bin");
			pad.setMethod(ZipEntry.STORED);
			pad.setSize(padding);
			// A STORED entry needs its size and CRC before it is written, hence the first pass
			// over the zeros above.
			pad.setCrc(crc.getValue());
			zip.putNextEntry(pad);
			for (long n = padding; n > 0; n -= zeros.length) {
				zip.write(zeros, 0, (int) Math.min(n, zeros.length));
			}
		}
		return file.length();
	}

	private void deliverGoodFiles() throws IOException {
		// the verify markers are listed, so that unpacking keeps them
		deliver(MAIN, AppVars.mainObbSize_dxt, "filelist.txt", "level1.dat\n" + MAIN + MODIFIED + ".verified\n"
				+ PATCH + MODIFIED + ".verified\n", "level1.dat", "level one", "unused.dat", "old");
		// level2.dat is in the patch but not in the main file's list, so unpacking skips it.
		deliver(PATCH, AppVars.patchObbSize_dxt, "level2.dat", "level two");
	}

	private String message(AlertDialog dialog) {
		// Gives null when the dialog is hidden, so shown and the asserts can tell a shown dialog
		// from a hidden one.
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private String obbMessage() {
		// The latest dialog is whichever of the two obb dialogs was shown last.
		return message((AlertDialog) ShadowDialog.getLatestDialog());
	}

	// starts the app and runs it until the engine starts or the app asks to try again
	private void run() throws InterruptedException {
		host = new Host();
		assertTrue(host.idleUntil(() -> {
			shown.add(obbMessage());
			// Stops at either end of the path. The 60 s limit covers CRC checks of files at their
			// full AppVars size.
			return engine.contains("originStart()") || OriginNativeActivity.obbTryAgainDialog.isShowing();
		}, 60000));
	}

	private File resource(String name) {
		// getResourceDir ends with a separator, so plain concatenation names a file inside it.
		return new File(OriginNativeActivity.getResourceDir() + name);
	}

	@Test
	public void startCreatesThePartsAndBeginsTheObbCheck() {
		host = new Host();
		OriginNativeActivity activity = host.activity;
		assertEquals(activity, OriginNativeActivity.nativeActivity);
		assertNotNull(activity.googleApi);
		// The manager registers itself as WifiGroupManager.instance.
		assertEquals(activity.wifiGroupManager, WifiGroupManager.instance);
		assertNotNull(activity.obbDownloader);
		assertEquals("Initializing...", obbMessage());
		// With no files present, the downloader service is started at once.
		Intent service = shadowOf(host.app).peekNextStartedService();
		assertEquals(FMDownloaderService.class.getName(), service.getComponent().getClassName());

		// Wi-Fi Direct counts as unavailable until a state-changed broadcast reports it enabled.
		assertFalse(activity.wifiGroupManager.isAvailable());
		activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		host.idle();
		assertTrue(activity.wifiGroupManager.isAvailable());
	}

	@Test
	public void missingFilesAreDownloadedAfterTheLicenceCheck() throws Exception {
		run();
		// The licence check fails in this runtime, so the download ends in the try-again dialog
		// with the library's error text.
		assertEquals("Error downloading files: 12 : Download failed because this app is not licensed",
				message(OriginNativeActivity.obbTryAgainDialog));
		assertTrue(shown.contains("Initializing..."));

		host.idle();
		OriginNativeActivity.obbTryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the button's click message
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Initializing...", obbMessage());
		assertNotNull(shadowOf(host.app).peekNextStartedService());
		host.idle();
		// The retry starts the service again and fails the same way.
		assertTrue(OriginNativeActivity.obbTryAgainDialog.isShowing());
	}

	@Test
	public void goodFilesPassTheCrcCheckAndLeaveMarkers() throws Exception {
		deliverGoodFiles();
		run();
		// Markers named after the file and its modification time record a passed check.
		assertTrue(resource(MAIN + MODIFIED + ".verified").exists());
		assertTrue(resource(PATCH + MODIFIED + ".verified").exists());
	}

	@Test
	public void unpackingWritesTheEntriesThenStartsTheEngine() throws Exception {
		deliverGoodFiles();
		run();
		assertEquals("level one", new String(Files.readAllBytes(resource("level1.dat").toPath())));
		// The .log markers record a finished unpack of each file.
		assertTrue(resource(MAIN + MODIFIED + ".log").exists());
		assertTrue(resource(PATCH + MODIFIED + ".log").exists());
		// not in filelist.txt
		assertFalse(resource("unused.dat").exists());
		assertFalse(resource("level2.dat").exists());
		// The padding entry is not listed either, so it is never written out.
		assertFalse(resource("pad.bin").exists());
		assertTrue(engine.contains("originStart()"));
		assertFalse(OriginNativeActivity.obbTryAgainDialog.isShowing());
	}

	@Test
	public void withoutAFileListNoUnpackedFileIsDeleted() throws Exception {
		// With no filelist.txt, every entry is unpacked and none is deleted.
		deliver(MAIN, AppVars.mainObbSize_dxt, "level1.dat", "level one");
		deliver(PATCH, AppVars.patchObbSize_dxt, "level2.dat", "level two");
		run();
		assertTrue(resource("level1.dat").exists());
		assertTrue(resource("level2.dat").exists());
		assertTrue(engine.contains("originStart()"));
	}

	@Test
	public void progressShowsDownloadVerifyAndUnpackPercentages() throws Exception {
		host = new Host();
		host.idle();
		// Progress of 50 out of 200 bytes is shown as 25%.
		Message progress = Message.obtain(null, 0, new DownloadProgressInfo(200, 50, 0, 0));
		host.activity.obbDownloader.mDownloaderClientStub.getMessenger().send(progress);
		host.idle();
		assertEquals("Downloading files: 25%\nVerifying files: 0%\nUnpacking files: 0%\n", obbMessage());

		deliverGoodFiles();
		run();
		assertTrue(shown.contains("Downloading files: 100%\nVerifying files: 0%\nUnpacking files: 0%\n"));
		// the main file's large entry is the fourth of six
		assertTrue(shown.contains("Downloading files: 100%\nVerifying files: 66%\nUnpacking files: 0%\n"));
		// six entries in all
		for (int entries = 1; entries <= 6; entries++) {
			// entries * 100 / 6 with integer division gives 16, 33, 50, 66, 83 and 100.
			assertTrue(shown.contains("Downloading files: 100%\nVerifying files: 100%\nUnpacking files: " + entries * 100 / 6 + "%\n"));
		}
	}

	@Test
	public void crcMismatchNamesTheFileAndStartsNothing() throws Exception {
		deliverGoodFiles();
		File main = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), MAIN));
		try (RandomAccessFile file = new RandomAccessFile(main, "rw")) {
			// Changes one byte near the end, inside the padding, so the size stays right and only
			// the CRC check can fail.
			file.seek(file.length() - 100000);
			file.write(1);
		}
		// Puts the modification time back, so only the content differs from a good file.
		main.setLastModified(MODIFIED);
		run();
		// With only the main file corrupted, the message ends in 0. No unpack runs and the engine
		// does not start.
		assertEquals("Downloaded expansion files are invalid. Please try again. Error: crc mismatch: 0",
				message(OriginNativeActivity.obbTryAgainDialog));
		assertFalse(engine.contains("originStart()"));
		assertFalse(resource("level1.dat").exists());
	}

	@Test
	public void entryOutsideTheResourceFolderFailsTheUnpack() throws Exception {
		// An entry name that climbs out with "../" fails the unpack, and nothing is written
		// outside the folder.
		deliver(MAIN, AppVars.mainObbSize_dxt, "../escape.dat", "out");
		deliver(PATCH, AppVars.patchObbSize_dxt);
		run();
		assertEquals("Error unpacking expansion files.", message(OriginNativeActivity.obbTryAgainDialog));
		assertFalse(new File(OriginNativeActivity.getResourceDir() + "../escape.dat").exists());
		assertFalse(engine.contains("originStart()"));
	}

	@Test
	public void fileOfTheWrongSizeIsNotDelivered() throws Exception {
		// One byte short: the files count as not delivered, so the service is started to download
		// them.
		deliver(MAIN, AppVars.mainObbSize_dxt - 1);
		deliver(PATCH, AppVars.patchObbSize_dxt);
		host = new Host();
		assertEquals("Initializing...", obbMessage());
		assertNotNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void unpackedFilesAreNotUnpackedAgain() throws Exception {
		deliverGoodFiles();
		File resources = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
		resources.mkdirs();
		// Existing .log markers for both files mean they are already unpacked. The engine starts
		// and no entry is written.
		new File(resources, MAIN + MODIFIED + ".log").createNewFile();
		new File(resources, PATCH + MODIFIED + ".log").createNewFile();
		run();
		assertTrue(engine.contains("originStart()"));
		assertFalse(resource("level1.dat").exists());
	}

	@Test
	public void settingsGiveTheLicenceKeyAndTheAppId() {
		host = new Host();
		assertEquals(AppVars.BASE64_PUBLIC_KEY, host.downloaderService.getPublicKey());
		assertEquals(AppVars.SALT, host.downloaderService.getSALT());
		assertEquals(BuildConfig.APPLICATION_ID, host.app.getPackageName());
		// The app label as loaded by the package manager.
		assertEquals("Space Runner", OriginNativeActivity.getAppName());
	}
}
