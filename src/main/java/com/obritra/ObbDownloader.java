/*
 * Gets the game's expansion (obb) files ready before the game starts. It checks that the main and
 * patch files exist at their expected sizes. If they don't, it starts the expansion downloader
 * service and listens to it; otherwise it checks each file's zip entries against their CRCs, and a
 * separate routine unpacks the entries into the resource directory. Each phase shows a three-line
 * percentage text through OriginNativeActivity.showObbMessage and reports failures through
 * showObbTryAgainMessage. Verifying and unpacking run on AsyncTasks and leave marker files named
 * after each obb file and its modification time, so later runs skip finished work. Successful
 * verifying or unpacking ends by calling startOrigin.
 */
package com.obritra;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import com.obritra.game.AppVars;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Acts as the downloader service's client. download() must create and connect
 * mDownloaderClientStub before the service calls back through onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress.
 */
public class ObbDownloader implements IDownloaderClient {

    public static final String TAG = "obb";

    /**
     * Created in download(), and its messenger is handed to the service in onServiceConnected so
     * that progress and state callbacks reach this object.
     */
    public IStub mDownloaderClientStub;
    public IDownloaderService mRemoteService;

    /**
     * Checked after each CRC chunk. When it is true the verify task returns an empty string, which
     * onPostExecute treats like a successful check.
     */
    private boolean mCancelValidation = false;

    /**
     * One row of versions and sizes, for a main and a patch file.
     */
    private static class OBBFile {
        public final int mainVersion;
        public final long mainSize;
        public final int patchVersion;
        public final long patchSize;
        OBBFile(int mainVersion, long mainSize, int patchVersion, long patchSize) {
            this.mainVersion = mainVersion;
            this.mainSize = mainSize;
            this.patchVersion = patchVersion;
            this.patchSize = patchSize;
        }
    }

    /**
     * One row per variant listed in AppVars. OBB_TYPE_TO_USE picks the row, so it must lie in
     * 0..4.
     */
    private static final OBBFile[] obbFiles = {
            new OBBFile(AppVars.mainObbVersion_astc, AppVars.mainObbSize_astc, AppVars.patchObbVersion_astc, AppVars.patchObbSize_astc),
            new OBBFile(AppVars.mainObbVersion_pvr, AppVars.mainObbSize_pvr, AppVars.patchObbVersion_pvr, AppVars.patchObbSize_pvr),
            new OBBFile(AppVars.mainObbVersion_atc, AppVars.mainObbSize_atc, AppVars.patchObbVersion_atc, AppVars.patchObbSize_atc),
            new OBBFile(AppVars.mainObbVersion_dxt, AppVars.mainObbSize_dxt, AppVars.patchObbVersion_dxt, AppVars.patchObbSize_dxt),
            new OBBFile(AppVars.mainObbVersion_etc, AppVars.mainObbSize_etc, AppVars.patchObbVersion_etc, AppVars.patchObbSize_etc),
    };

    /**
     * Resolved once when the class loads. An OBB_TYPE_TO_USE outside the table's range throws
     * during class initialisation.
     */
    private static final int obbMainVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].mainVersion;
    private static final long obbMainSize = obbFiles[AppVars.OBB_TYPE_TO_USE].mainSize;
    private static final int obbPatchVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].patchVersion;
    private static final long obbPatchSize = obbFiles[AppVars.OBB_TYPE_TO_USE].patchSize;

    /**
     * Describes one expected expansion file by role (main or patch), version and exact byte size,
     * as the downloader helpers expect.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * Index 0 must stay the main file and index 1 the patch file, because getMainObb and
     * getPatchObb read these positions directly.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile( true, obbMainVersion, obbMainSize),
            new XAPKFile(false, obbPatchVersion, obbPatchSize),
    };

    /**
     * Builds the three-line status text. Callers pass 100 for phases already done and 0 for phases
     * not yet begun, so verifying shows as (100, n, 0).
     */
    private String getProgressString(long overallDownloadProgress, long overallVerifyProgress, long overallUnpackProgress) {
        String progressString = "";

        progressString += "Downloading files: " + overallDownloadProgress + "%\n";
        progressString += "Verifying files: " + overallVerifyProgress + "%\n";
        progressString += "Unpacking files: " + overallUnpackProgress + "%\n";

        return progressString;
    }

    // marker file written once an obb file has been unpacked
    private String getUnpackLogFilename(String fileName)
    {
        // The marker's name joins the obb file's base name with its lastModified time. A replaced
        // obb file therefore gets a new marker name and is unpacked again. For example, a.obb with
        // lastModified 123 maps to <resourceDir>a.obb123.log. Only the base name counts, so full
        // and relative paths to the same file give the same marker.
        File file = new File(fileName);
        return OriginNativeActivity.getResourceDir() + file.getName() + file.lastModified() + ".log";
    }

    // marker file written once an obb file has been verified
    private String getVerifyLogFilename(String fileName)
    {
        // Built like the unpack marker but with a .verified suffix. A verify marker is therefore
        // tied to both the file name and its modification time.
        File file = new File(fileName);
        return OriginNativeActivity.getResourceDir() + file.getName() + file.lastModified() + ".verified";
    }

    // resolves a zip entry name below the given directory
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        // Both paths are made canonical, which resolves ".." and links. baseDir is joined to the
        // entry name by plain concatenation, so it must end with a separator. An empty baseDir is
        // compared as the current directory.
        File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
        File target = new File(baseDir + entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // The separator added above stops a sibling folder from passing the check. With base
        // /data/res, the target /data/res2/x does not start with /data/res/ and is rejected. An
        // entry such as ../x resolves above the base and also throws.
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("zip entry outside resource directory: " + entryName);
        }
        return target;
    }

    /**
     * Weight of each new speed sample in the moving average used while verifying. At 0.005, an
     * average of 10 and a sample of 20 give 0.005*20 + 0.995*10 = 10.05 bytes per ms.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    // used for unpacking
    private void onUnpackProgress(DownloadProgressInfo progress) {
        // A null progress just shows download and verify done and unpack at 0%.
        if(progress == null){
            OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
        }else{
            // Integer percentage of entries handled. For example, 3 of 8 entries gives 300/8 = 37.
            long mProgress = progress.mOverallProgress * 100 / progress.mOverallTotal;
            String progressString = getProgressString(100,
                    100,
                    mProgress);
            OriginNativeActivity.showObbMessage(progressString);
        }
    }

    /**
     * Makes sure verifyObb starts only once, even if STATE_COMPLETED is reported more than once.
     */
    private boolean downloadFinished = false;

    // used for verifying
    private void onVerifyProgress(DownloadProgressInfo progress) {
        // Same as onUnpackProgress, but fills the verify line and leaves unpacking at 0%.
        if(progress == null){
            OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
        }else{
            long mProgress = progress.mOverallProgress * 100 / progress.mOverallTotal;
            String progressString = getProgressString(
                    100,
                    mProgress,
                    0);
            OriginNativeActivity.showObbMessage(progressString);
        }
    }

    /**
     * Returns true as soon as one expansion file lacks its unpack marker. If FMHelpers returns no
     * paths, the loop does not run and the result is false.
     */
    public boolean checkIfUnpackNeeded() {
        boolean needed = false;
        String[] obbFilePaths = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(),
                obbMainVersion, obbPatchVersion);
        for (int i = 0; i < obbFilePaths.length; i++) {
            File logFile = new File(getUnpackLogFilename(obbFilePaths[i]));
            Log.v(TAG, "testing if file is unpacked: " + logFile + " " + (logFile.exists() ? "yes" : "no"));
            if (!logFile.exists()) {
                needed = true;
                break;
            }
        }
        return needed;

    }

    /**
     * Same test as checkIfUnpackNeeded, but with the .verified markers. Verification is needed if
     * any listed file is missing one.
     */
    public boolean checkIfVerifyNeeded() {
        boolean needed = false;
        String[] obbFilePaths = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(),
                obbMainVersion, obbPatchVersion);
        for (int i = 0; i < obbFilePaths.length; i++) {
            File logFile = new File(getVerifyLogFilename(obbFilePaths[i]));
            Log.v(TAG, "testing if file is verified: " + logFile + " " + (logFile.exists() ? "yes" : "no"));
            if (!logFile.exists()) {
                needed = true;
                break;
            }
        }
        return needed;

    }

    /**
     * Returns false only when a download was needed but could not be started. When the files are
     * already present it starts verification and returns true.
     */
    public boolean download() {
        boolean download = true;
        // The files count as missing if either the main or the patch file is absent or has the
        // wrong size.
        if (!expansionFilesDelivered()) {
            Log.e(TAG, "expansion files do not exist");
            try {
                OriginNativeActivity.showObbMessage("Initializing...");

                // Build an Intent to start this activity from the Notification
                Intent notifierIntent = OriginNativeActivity.nativeActivity.getIntent();
                // Rebuilds an intent that relaunches this activity, copying the action and
                // categories of the intent that started it. The download notification can then
                // bring the user back to the same screen.
                Intent launchIntent = new Intent(OriginNativeActivity.nativeActivity,
                        OriginNativeActivity.nativeActivity.getClass());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setAction(notifierIntent.getAction());
                if (null != notifierIntent.getCategories())
                    for (String category : notifierIntent.getCategories())
                        launchIntent.addCategory(category);
                else
                    Log.e(TAG, "launchIntent.getCategories() is null");

                // FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent already
                // registered, rather than making a second one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        OriginNativeActivity.nativeActivity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Start the download service (if required)
                Log.d(TAG, "start the downloader service");
                // A nonzero result means the service has begun, or is still running, a download.
                // Zero means nothing can be downloaded now.
                int startResult = DownloaderClientMarshaller
                        .startDownloadServiceIfRequired(OriginNativeActivity.nativeActivity,
                                pendingIntent, FMDownloaderService.class);
                Log.d(TAG, "done starting the downloader service");

                // If startResult != 0, we're downloading
                if (startResult != 0) {
                    Log.d(TAG, "connect download service");
                    // Hides any earlier "try again" dialog before progress reporting starts.
                    OriginNativeActivity.obbTryAgainDialog.dismiss();
                    // The stub must exist before connect, since onServiceConnected later passes
                    // its messenger to the service.
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                            FMDownloaderService.class);
                    mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);
                    Log.d(TAG, "done with mDownloaderClientStub.connect call");
                } else {
                    // No download could be started, so the user is asked to retry and the method
                    // returns false.
                    Log.d(TAG,
                            "New expansion files are needed, but are currently unavailable for download. Please try again later.");
                    OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
                    download = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
                download = false;
            }
        } else {
            // The files are already present at their expected sizes, so go straight to CRC
            // checking, which skips files that already have a verify marker.
            verifyObb();
        }
        return (download);
    }

    /**
     * Checks that each of the Expansion APK files exists with the expected size.
     *
     * @return true if all expansion files are present
     */
    public boolean expansionFilesDelivered() {
        // Stops at the first missing file, so the patch file is checked only when the main file
        // passes.
        boolean delivered = false;
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(
                    OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
            // Passing false asks the helper not to delete a file whose size does not match.
            delivered = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
            Log.v(TAG, "testing if obb file exists: " + fileName + ", size: " + xf.mFileSize + ", exists: " + delivered);
            if (!delivered) {
                return false;
            }
        }
        return true;
    }

    /**
     * Full path of the main file, from its versioned name placed in the save location the helper
     * picks.
     */
    public String getMainObb(){
        XAPKFile mainFile = xAPKS[0];
        String fileName = Helpers.getExpansionAPKFileName(
                OriginNativeActivity.nativeActivity, mainFile.mIsMain, mainFile.mFileVersion);

        return Helpers.generateSaveFileName( OriginNativeActivity.nativeActivity, fileName );
    }

    /**
     * Full path of the patch file, found the same way as getMainObb from xAPKS[1].
     */
    public String getPatchObb(){
        XAPKFile patchFile = xAPKS[1];
        String fileName = Helpers.getExpansionAPKFileName(
                OriginNativeActivity.nativeActivity, patchFile.mIsMain, patchFile.mFileVersion);

        return Helpers.generateSaveFileName( OriginNativeActivity.nativeActivity, fileName );
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

        // Integer percentage of bytes received. The megabyte figure in the log below is also
        // integer-divided, by 1048576.
        long mProgress = progress.mOverallProgress * 100 / progress.mOverallTotal;

        OriginNativeActivity.showObbMessage(getProgressString(
                mProgress,
                0,
                0));

        Log.v(TAG, "download: " + Long.toString(mProgress) + "% of " + progress.mOverallTotal / (1024 * 1024) + " MB");
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Once both files are present, every state but COMPLETED is ignored. Late pause or failure
        // reports then cannot replace the verify screen.
        if (expansionFilesDelivered() && newState != IDownloaderClient.STATE_COMPLETED) {
            return;
        }

        // Looks up the library's readable text for the state, so error messages can show both the
        // code and its meaning.
        String DownloaderClientState = OriginNativeActivity.nativeActivity.getApplicationContext().getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
        Log.i(TAG, "set state: " + newState + " " + DownloaderClientState);


        switch (newState) {
            case STATE_IDLE:
                Log.i(TAG, "set download state: idle");
                break;
            case STATE_FETCHING_URL:
                Log.i(TAG, "set download state: fetching url");
                break;
            case STATE_CONNECTING:
                OriginNativeActivity.showObbMessage("Connecting...");
                Log.i(TAG, "set download state: connecting");
                break;
            case STATE_DOWNLOADING:
                Log.i(TAG, "set download state: downloading");
                break;
            case STATE_FAILED_FETCHING_URL:
                Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
                OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + DownloaderClientState);
                break;
            case STATE_FAILED_UNLICENSED:
                Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
                OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + DownloaderClientState);
                break;
            case STATE_FAILED_CANCELED:
                Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
                OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + DownloaderClientState);
                break;
            case STATE_FAILED:
                Log.i(TAG, "set download state: STATE_FAILED");
                OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + DownloaderClientState);
                break;
            case STATE_PAUSED_BY_REQUEST:
                Log.i(TAG, "set download state: paused");
                OriginNativeActivity.showObbTryAgainMessage("Paused");
                break;
            case STATE_PAUSED_ROAMING:
                Log.i(TAG, "set download state: paused roaming");
                OriginNativeActivity.showObbTryAgainMessage("Paused-roaming");
                break;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log.i(TAG, "set download state: sdcard unavailable");
                OriginNativeActivity.showObbTryAgainMessage("Sdcard unavailable");
                break;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
                Log.i(TAG, "set download state: network unavailable");
                OriginNativeActivity.showObbTryAgainMessage("Wifi must be enabled to download needed files. Please enable wifi and try again.");
                break;
            case STATE_COMPLETED:
                Log.i(TAG, "set download state: done downloading");
                // Without this guard, a repeated COMPLETED callback would start a second verify
                // task running alongside the first.
                if (!downloadFinished) {
                    downloadFinished = true;
                    verifyObb();
                }
                break;
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                Log.i(TAG, "set download state: need permission");
                OriginNativeActivity.showObbTryAgainMessage("Need permission");
                break;
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy and registers this client's messenger with it.
        // This needs download() to have created mDownloaderClientStub first.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Unpacks every expansion file that lacks an unpack marker into the resource directory on a
     * background thread. It then deletes top-level resource files missing from filelist.txt and
     * starts the game on success.
     */
    public void unpack() {
        OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));

        (new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            // Runs off the UI thread and returns false on any archive or marker error. Progress
            // goes through publishProgress to onProgressUpdate.
            @Override
            protected Boolean doInBackground(Object... params) {
                // Start time for the minimum on-screen duration enforced at the end.
                final long startTime = System.currentTimeMillis();
                // at least 2 seconds for the message to be seen by the user and not
                // a quick flash
                long minWaitTime = 2000;

                // find out how much work we have
                String files[] = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(),
                        obbMainVersion, obbPatchVersion);

                // Both the unpack target and the folder cleaned afterwards. Marker files are
                // written here too.
                String resourceDirReplace = OriginNativeActivity.getResourceDir();

                // Counts the entries of unmarked files only, so progress reflects the remaining
                // work. Any archive that cannot be opened aborts the whole unpack.
                int total_obb_entries = 0;
                for (int i=0; i<files.length; ++i) {
                    File logFile = new File(getUnpackLogFilename(files[i]));
                    if (logFile.exists()) {
                        continue;
                    }
                    String filename = files[i];
                    try {
                        ZipFile zf = new ZipFile(filename);
                        total_obb_entries += zf.size();
                        zf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                // entries are counted over all obb files, as the total is
                int obb_entries = 0;
                // Unpacks one file per pass. Files that already have a marker are skipped, and a
                // marker is written after each file succeeds.
                for (int i=0; i < files.length; ++i) {
                    // When every file already has its marker, the task returns true here at once.
                    // That also skips the cleanup and the minimum wait below.
                    if (!checkIfUnpackNeeded()) {
                        return true;
                    }
                    boolean found = false;
                    String filename = files[i];

                    File logFile = new File(getUnpackLogFilename(filename));
                    if (logFile.exists()) {
                        found = true;
                    }

                    Log.v(TAG, "looking at obb file: " + filename + ", already unpacked: " + (found ? "yes" : "no"));

                    if ( !found ) {
                        // unzip the file
                        ZipInputStream zis = null;
                        FileOutputStream fos = null;
                        try {
                            // Streams the archive in order instead of opening it by index, reading
                            // each entry's bytes right after its header.
                            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));
                            ZipEntry ze;
                            byte[] buffer = new byte[1024];
                            int count;
                            // The count grows across all files. For example, files with 30 and 70
                            // entries give a total of 100, and the 40th entry overall reports 40%.
                            while ((ze = zis.getNextEntry()) != null) {

                                obb_entries++;
                                // Built with the total first and the running count second, so
                                // onUnpackProgress divides the count by the total.
                                DownloadProgressInfo dpi = new DownloadProgressInfo(total_obb_entries, obb_entries, 0, 0);
                                publishProgress(dpi);


                                String oname = ze.getName();
                                if (ze.isDirectory()) {
                                    Log.v(TAG, "unpack - make dir: " + oname);
                                    // Every entry path goes through resolveEntryFile, so a name
                                    // that escapes the resource directory throws and ends the
                                    // unpack with false.
                                    File dir = resolveEntryFile(resourceDirReplace, oname);
                                    dir.mkdirs();
                                } else {
                                    Log.v(TAG, "unpack: " + oname);
                                    // Overwrites any existing file of the same name, then copies
                                    // the entry's bytes in 1 KB chunks until the stream returns no
                                    // more.
                                    fos = new FileOutputStream(resolveEntryFile(resourceDirReplace, oname));
                                    while ((count = zis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, count);
                                    }
                                    fos.close();
                                }
                            }
                            // Runs after the last entry, once getNextEntry has returned null.
                            zis.closeEntry();
                            zis.close();
                        } catch (IOException e) {
                            // Closes whichever streams were opened and reports failure. No marker
                            // is written, so this file is unpacked again next time.
                            e.printStackTrace();
                            try {
                                if (fos != null) fos.close();
                                if (zis != null) zis.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            return false;
                        }

                        // write log file so we don't unpack next time
                        try {
                            // Written only after a full, error-free unpack. Its absence is what
                            // checkIfUnpackNeeded tests for.
                            File mylog = new File(getUnpackLogFilename(files[i]));
                            Log.d(TAG, "creating unpack log file: " + getUnpackLogFilename(files[i]));
                            mylog.createNewFile();
                        } catch (IOException e) {
                            Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
                            OriginNativeActivity.showObbTryAgainMessage("Successfully unpacked the expansion files, but there was an error creating the unpack log.");
                            // A missing marker would trigger a re-unpack on every launch, so this
                            // counts as failure.
                            return false;
                        }
                    }
                }

                // go through all files and find which aren't used

                Set<String> usedFileList = new HashSet<String>();
                BufferedReader br = null;
                try {
                    // If filelist.txt is missing or unreadable, no file is known to be unused,
                    // so the loop below deletes none.
                    br = new BufferedReader(new FileReader(new File(resourceDirReplace + "filelist.txt")));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are trimmed and stored as bare file names, matching the getName
                        // values compared below.
                        usedFileList.add(line.trim());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Null marks the list as unknown. The deletion test below then keeps every
                    // file.
                    usedFileList = null;
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Only direct children of the resource directory are checked, and the isFile test
                // below leaves subfolders alone.
                File f = new File(resourceDirReplace);
                File [] files2 = f.listFiles();

                // delete files not listed in filelist.txt, except the file list and log files
                for (int i=0; i<files2.length; ++i) {
                    if (files2[i].isFile()) {
                        String fname = files2[i].getName();
                        // Text after the last dot. A name with no dot gives lastIndexOf -1, so the
                        // whole name is used: "README" gives "README".
                        String extension = fname.substring(fname.lastIndexOf('.')+1);
                        // Only the file list and names ending in .log are always kept. Any other
                        // file, .verified markers included, stays only if filelist.txt names it.
                        if (fname.equals("filelist.txt") || extension.equals("log")) {
                            continue;
                        }
                        // Cuts a name back to end at its last ".pvr" when more text follows. For
                        // example, tex.pvr.ccz is matched as tex.pvr.
                        int index = fname.lastIndexOf(".pvr");
                        if (index != -1 && (index + 4) < fname.length()) {
                            fname = fname.substring(0, index+4);
                        }
                        if (usedFileList != null && !usedFileList.contains(fname)) {
                            Log.v(TAG, "deleting unused asset file: " + files2[i].getName());
                            files2[i].delete();
                        }
                    }
                }

                long endTime = System.currentTimeMillis();

                // ensure at least minWaitTime milliseconds have elapsed.
                long timeRemaining = minWaitTime - (endTime - startTime);
                // Pads the task so the unpack screen stays up at least two seconds. For example,
                // 500 ms of work sleeps another 1500 ms.
                if (timeRemaining > 0) {
                    try {
                        Thread.sleep(timeRemaining);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;

            }

            // Runs on the UI thread: success starts the game, and failure offers a retry.
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Log.v(TAG, "done unpacking");
                    OriginNativeActivity.nativeActivity.startOrigin();
                } else {
                    Log.e(TAG, "error unpacking");
                    OriginNativeActivity.showObbTryAgainMessage("Error unpacking expansion files.");
                }
                super.onPostExecute(result);
            }

            // Turns the published entry counts into the unpack percentage text on the UI thread.
            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onUnpackProgress(values[0]);

                super.onProgressUpdate(values);
            }

        }).execute(new Object());
    }

    // verifies the CRCs of all obb files in the background, then starts the game
    public void verifyObb()
    {
        // Re-checks presence and size first, so a partial download shows a retry message instead
        // of failing later inside the task.
        if (!expansionFilesDelivered()) {
            OriginNativeActivity.showObbTryAgainMessage("Not all obb files were downloaded correctly. Please try again later.");
        } else {

            // update progress bar
            OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));

            (new AsyncTask<Object, DownloadProgressInfo, String>() {
                // Returns an empty string for success, or a short error code that onPostExecute
                // adds to the user message.
                @Override
                protected String doInBackground(Object... params) {
                    Log.d(TAG, "verifying obb with better error message");
                    String error = "";
                    // When every file already has a .verified marker, no work is done and success
                    // is reported.
                    if (checkIfVerifyNeeded()) {

                        int total_obb_entries = 0;

                        // find out how much work we have
                        int index_1 = 0;
                        // First pass, for sizing: confirms each file exists and adds up the
                        // entries of files still unverified. The index tells the user which file
                        // failed.
                        for (XAPKFile xFile : xAPKS) {
                            String fileName = Helpers.getExpansionAPKFileName(
                                    OriginNativeActivity.nativeActivity, xFile.mIsMain, xFile.mFileVersion);
                            boolean result = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xFile.mFileSize, false);
                            if( !result ){
                                error = "files do not exist first: " + index_1;
                                return error;
                            }
                            // Turns the bare expansion name into the full path that ZipFile and
                            // the marker lookup need.
                            fileName = Helpers.generateSaveFileName( OriginNativeActivity.nativeActivity, fileName );

                            boolean verified = false;
                            File logFile = new File(getVerifyLogFilename(fileName));
                            if (logFile.exists()) {
                                verified = true;
                            }

                            if ( !verified ) {
                                try {
                                    // Only the entry count is needed here, so the archive is
                                    // closed straight away.
                                    ZipFile zf = new ZipFile(fileName);
                                    total_obb_entries += zf.size();
                                    zf.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    error = "zip file exception first: " + e.getMessage() + ": " + index_1;
                                    return error;
                                }
                            }

                            index_1++;
                        }

                        // Second pass: checks the CRC of every entry in each unverified file and
                        // writes its marker.
                        int index_2 = 0;
                        int obb_entries = 0;
                        for (XAPKFile xf : xAPKS) {
                            // Stops with success as soon as every file has a verify marker.
                            if (!checkIfVerifyNeeded()) {
                                return "";
                            }

                            String fileName = Helpers.getExpansionAPKFileName(
                                    OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
                            boolean result = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
                            if( !result ){
                                error = "files do not exist second: " + index_2;
                                return error;
                            }

                            fileName = Helpers.generateSaveFileName( OriginNativeActivity.nativeActivity, fileName );


                            boolean verified = false;
                            File logFile = new File(getVerifyLogFilename(fileName));
                            if (logFile.exists()) {
                                verified = true;
                            }
                            if ( !verified ) {
                                // open the zip and go through the contents, computing the CRC as we unzip
                                final int MAX_CRC_TEST_BUFFER = 0x00040000;
                                // A 256 KB buffer, reused for every entry of this file.
                                byte[] crcBytes = new byte[MAX_CRC_TEST_BUFFER];

                                try {
                                    // If every file already has an unpack marker, the check ends
                                    // here with success and no verify marker is written for this
                                    // file.
                                    if (!checkIfUnpackNeeded()) {
                                        return "";
                                    }

                                    // Reads the zip's central directory to get each entry's stored
                                    // CRC, compressed length and uncompressed length.
                                    ZipResourceFile zrf = new ZipResourceFile(fileName);
                                    ZipResourceFile.ZipEntryRO[] zipEntries = zrf.getAllEntries();

                                    // Adds up the compressed lengths. This total seeds the
                                    // remaining-bytes count used for the time estimate.
                                    long totalExpectedUncompressedSize = 0;
                                    for (ZipResourceFile.ZipEntryRO entry : zipEntries) {
                                        totalExpectedUncompressedSize += entry.mCompressedLength;
                                    }
                                    // reset the average speed for each obb file
                                    float averageVerifySpeed = 0;
                                    // Starts at the whole file's total and falls by each chunk's
                                    // size as it is read. It drives the remaining-time figure.
                                    long totalBytesRemaining = totalExpectedUncompressedSize;
                                    for (ZipResourceFile.ZipEntryRO zipEntry : zipEntries) {
                                        obb_entries++;

                                        // Entries whose recorded CRC is -1 are not checked, but
                                        // they still count toward progress.
                                        if (-1 != zipEntry.mCRC32) {
                                            long length = zipEntry.mUncompressedLength;
                                            CRC32 crc = new CRC32();
                                            DataInputStream dis = null;
                                            try {
                                                // Opens the entry's uncompressed bytes by name from
                                                // the archive.
                                                dis = new DataInputStream(zrf.getInputStream(zipEntry.mFileName));

                                                // reset time
                                                long startTime = SystemClock.uptimeMillis();

                                                while (length > 0) {
                                                    // Reads the smaller of the bytes left and the buffer
                                                    // size, so the int cast cannot overflow. For
                                                    // example, a 600000-byte entry is read as 262144,
                                                    // 262144 and then 75712.
                                                    int seek = (int) (length > crcBytes.length ?
                                                            crcBytes.length : length);
                                                    dis.readFully(crcBytes, 0, seek);
                                                    crc.update(crcBytes, 0, seek);
                                                    length -= seek;

                                                    long currentTime = SystemClock.uptimeMillis();
                                                    long timePassed = currentTime - startTime;
                                                    // A chunk that took 0 ms produces no speed sample
                                                    // and no progress update, and its size is not taken
                                                    // off totalBytesRemaining.
                                                    if (timePassed > 0) {
                                                        float currentSpeedSample = (float) seek / (float) timePassed;
                                                        // The first sample sets the average directly. Later
                                                        // samples are blended with SMOOTHING_FACTOR so the
                                                        // estimate changes slowly.
                                                        if (0 != averageVerifySpeed) {
                                                            averageVerifySpeed =
                                                                    SMOOTHING_FACTOR * currentSpeedSample
                                                                            + (1 - SMOOTHING_FACTOR)
                                                                            * averageVerifySpeed;
                                                        } else {
                                                            averageVerifySpeed = currentSpeedSample;
                                                        }
                                                        totalBytesRemaining -= seek;
                                                        // The speed is in bytes per millisecond, so this
                                                        // estimate is in milliseconds. For example, 1000000
                                                        // bytes left at 500 bytes per ms gives 2000.
                                                        long timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                                        DownloadProgressInfo dpi = new DownloadProgressInfo(total_obb_entries, obb_entries, timeRemaining, averageVerifySpeed);
                                                        this.publishProgress(dpi);
                                                    }
                                                    // Reset after every chunk, so each speed sample
                                                    // measures a single chunk.
                                                    startTime = currentTime;
                                                    if (mCancelValidation) {
                                                        return "";
                                                    }
                                                }

                                                // Any single mismatch fails the whole check with an
                                                // error that includes the file index.
                                                if (crc.getValue() != zipEntry.mCRC32) {
                                                    Log.e(TAG, "CRC does not match for entry: " +
                                                            zipEntry.mFileName);
                                                    Log.e(TAG, "In file: " + zipEntry.getZipFileName());
                                                    error = "crc mismatch: " + index_2;
                                                    return error;
                                                }
                                            } finally {
                                                if (null != dis) {
                                                    dis.close();
                                                }
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    error = "zip file exception second: " + e.getMessage() + ": " + index_2;
                                    return error;
                                }
                            }

                            // Reached for files that passed and for files already marked.
                            // createNewFile leaves an existing marker as it is.
                            File markFinished = new File( getVerifyLogFilename(fileName) );
                            Log.d(TAG, "creating verify log file: " +  getVerifyLogFilename(fileName));
                            try {
                                markFinished.createNewFile();
                            }
                            catch(IOException e){
                                // Unlike unpacking, a failure to create the marker is only logged.
                                // Verification still succeeds, and the file is checked again on
                                // the next run.
                                Log.e(TAG, "error creating verify log file: " + getVerifyLogFilename(fileName));
                            }

                            index_2++;
                        }

                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    // An empty result means the check passed or was skipped, so the game starts;
                    // any other value is shown to the user as the error.
                    if (result.length() == 0) {
                        Log.e(TAG, "obbs are valid");
                        OriginNativeActivity.nativeActivity.startOrigin();
                    } else {
                        Log.e(TAG, "obb is invalid");
                        OriginNativeActivity.showObbTryAgainMessage("Downloaded expansion files are invalid. Please try again. Error: " + result);
                    }
                    super.onPostExecute(result);
                }

                // Turns the published entry counts into the verify percentage text on the UI
                // thread.
                @Override
                protected void onProgressUpdate(DownloadProgressInfo... values) {
                    onVerifyProgress(values[0]);
                    super.onProgressUpdate(values);
                }

            }).execute(new Object());
        }
    }
}
