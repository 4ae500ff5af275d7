/*
 * Holds app-wide constants: getters for ad-service credentials, integer codes for five texture
 * compression formats, a Base64 public key with a salt, and a version and byte size for the main
 * and patch expansion files of each format. OBB_TYPE_TO_USE picks one format code. Each code's
 * suffix names its group of four version and size constants below.
 */
package com.obritra.game;

public class AppVars {

    /**
     * Returned from a method rather than held in a static final String field, so the literal is
     * not copied into callers at compile time.
     */
    public static String getChartboostAppId() {
        return "";
    }

    public static String getChartboostAppSig() {
        return "";
    }


    /**
     * The five codes are distinct values from 0 to 4.
     */
    public static final int OBB_TYPE_ASTC = 0;


    public static final int OBB_TYPE_PVR  = 1;
    public static final int OBB_TYPE_ATC  = 2;
    public static final int OBB_TYPE_DXT  = 3;
    public static final int OBB_TYPE_ETC  = 4;

    // Texture compression type whose expansion files are used
    public static final int OBB_TYPE_TO_USE = OBB_TYPE_DXT;

    public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvdAuep6m8TBO/IG57rhFVoaicpG1Nwv4qek8s7eONa2jxy7mo9+SnZoRFz/YueFXQeLLP3ydcQtKL2IrExZ3znMmFbPzgpx0C1qPqRn+g9kICjFYvC18p9VDpiXr8/SIWYEQXlGicuCOVhMuVnX9CbBgtGbotJVpXmknXo+K9oTFr+nwxWJ/fsT/SYxGUXDCo4vGJA9+qwVBDBq0QBqSReJlgZC1Ed+Q/GBRm9k889JCfwsDIMzOqWdiOtqw6zFuygjjO4YQyoiq+b6jAWh5P+j77xPk6LJi5uSvMuYWBkLF8PTq3qGgLI5nC8ax4zT0HRB8C5A5rUNhZ4coyDJCEQIDAQAB";
    /**
     * The 20-byte array is final only as a reference, so any code can still change its elements.
     */
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Within each format, the main and patch files share one version number. The patch size is
     * 3582 bytes in every format.
     */
    public static final int   mainObbVersion_astc = 100024;
    public static final long  mainObbSize_astc    = 111130219;
    public static final int   patchObbVersion_astc= 100024;
    public static final long  patchObbSize_astc   = 3582;

    public static final int   mainObbVersion_pvr  = 100023;
    public static final long  mainObbSize_pvr     = 123472856;
    public static final int   patchObbVersion_pvr = 100023;
    public static final long  patchObbSize_pvr    = 3582;

    public static final int   mainObbVersion_atc  = 100022;
    public static final long  mainObbSize_atc     = 135667380;
    public static final int   patchObbVersion_atc = 100022;
    public static final long  patchObbSize_atc    = 3582;

    /**
     * This is the group matched by OBB_TYPE_TO_USE.
     */
    public static final int   mainObbVersion_dxt  = 100021;
    public static final long  mainObbSize_dxt     = 145162622;
    public static final int   patchObbVersion_dxt = 100021;
    public static final long  patchObbSize_dxt    = 3582;

    public static final int   mainObbVersion_etc  = 100020;
    public static final long  mainObbSize_etc     = 134222791;
    public static final int   patchObbVersion_etc = 100020;
    public static final long  patchObbSize_etc    = 3582;
}
